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

public class EsbServer {
    private static final byte[] AES_KEY = SecurityUtils.decodeHexUpper(AIESBConfig.getAppKey());
    private static final String RSA_KEY = AIESBConfig.getValue("rsa_private_key");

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
            // The signed system parameters come before the content parameter in the query.
            String query = exchange.getRequestURI().getRawQuery();
            int contentAt = query.indexOf("&content=");
            Map<String, String> sysParams = new HashMap<String, String>();
            for (String pair : query.substring(0, contentAt).split("&")) {
                String[] keyValue = pair.split("=", 2);
                sysParams.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            String sign = sysParams.remove("sign");
            String content = URLDecoder.decode(query.substring(contentAt + "&content=".length()), "UTF-8");
            if ("RSA".equals(AIESBConfig.getSignMethod()) && !SignUtil.generateSign(sysParams, content).equals(sign)) {
                answer.put("code", "9001");
                answer.put("message", "sign mismatch");
            } else {
                String text = cipher(false, content);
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
            byte[] body = cipher(true, answer.toString()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The settings are read on each call. RSA content comes in under the public key and goes out under the private key.
    private static String cipher(boolean encrypt, String text) throws Exception {
        String type = AIESBConfig.getValue("encrypt_type");
        if ("0".equals(AIESBConfig.getValue("encrypt_env"))) {
            return text;
        }
        if (type.endsWith("AES")) {
            return encrypt ? SecurityUtils.encodeAES256HexUpper(text, AES_KEY) : SecurityUtils.decodeAES256HexUpper(text, AES_KEY);
        }
        if (type.endsWith("RSA")) {
            return encrypt ? RSAUtils.encryptByPrivateKey(text, RSA_KEY) : RSAUtils.decryptByPrivateKey(text, RSA_KEY);
        }
        return text;
    }
}
