// Stand-in for the ESB server (the open-platform gateway): listens on the port of http_connect_url,
// checks the signature, decrypts the content as aiesb.properties says and answers it back as the result.
package esb;

import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openplatform.utils.AIESBConfig;
import com.asiainfo.openplatform.utils.RSAUtils;
import com.asiainfo.openplatform.utils.SecurityUtils;
import com.asiainfo.openplatform.utils.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class EsbServer {
    private static final String ENCRYPT_ENV = AIESBConfig.getValue("encrypt_env");
    private static final String ENCRYPT_TYPE = AIESBConfig.getValue("encrypt_type");
    private static final byte[] AES_KEY = SecurityUtils.decodeHexUpper(AIESBConfig.getAppKey());

    public static void main(String[] args) throws Exception {
        URL url = new URL(AIESBConfig.getHttpConnectUrl());
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", EsbServer::handle);
        server.start();
        System.out.println("ESB stand-in listening on " + url);
    }

    private static void handle(HttpExchange exchange) {
        JSONObject answer = new JSONObject();
        try {
            // The signed system parameters come before content in the query.
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> sysParams = new HashMap<String, String>();
            for (String pair : query.substring(0, query.indexOf("&content=")).split("&")) {
                String[] keyValue = pair.split("=", 2);
                sysParams.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            String sign = sysParams.remove("sign");
            String content = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            if ("RSA".equals(AIESBConfig.getSignMethod()) && !SignUtil.generateSign(sysParams, content).equals(sign)) {
                answer.put("code", "9001");
                answer.put("message", "sign mismatch");
            } else {
                String text = decrypt(content);
                System.out.println("ESB " + sysParams.get("method") + " received " + text);
                answer.put("code", "0000");
                answer.put("message", "success");
                answer.put("result", JSONObject.parseObject(text));
            }
        } catch (Exception e) {
            answer.put("code", "9999");
            answer.put("message", String.valueOf(e));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            boolean aes = !"0".equals(ENCRYPT_ENV) && ENCRYPT_TYPE.endsWith("AES");
            byte[] body = (aes ? SecurityUtils.encodeAES256HexUpper(answer.toString(), AES_KEY) : answer.toString()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String decrypt(String content) throws Exception {
        if ("0".equals(ENCRYPT_ENV)) {
            return content;
        }
        if (ENCRYPT_TYPE.endsWith("AES")) {
            return SecurityUtils.decodeAES256HexUpper(content, AES_KEY);
        }
        if (ENCRYPT_TYPE.endsWith("RSA")) {
            return RSAUtils.decryptByPrivateKey(content, AIESBConfig.getValue("rsa_private_key"));
        }
        return content;
    }
}
