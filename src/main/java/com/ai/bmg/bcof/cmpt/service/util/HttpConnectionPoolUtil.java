package com.ai.bmg.bcof.cmpt.service.util;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpConnectionPoolUtil {
    public static String DEFAULT_CHARSET = "UTF-8";
    // 除字母数字外, URI 接受的字符
    private static final String URI_CHARS = "-_.!~*'();/?:@&=+$,[]";
    private static final String HEX = "0123456789ABCDEF";

    private static CloseableHttpClient httpClient = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager()).build();

    // POST 请求, 返回响应内容
    public static String post(String url, String body, Header[] headers) throws Exception {
        HttpPost httpPost = new HttpPost(escapeUrl(url));
        httpPost.setHeaders(headers);
        httpPost.setEntity(new StringEntity(body, DEFAULT_CHARSET));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);
        }
    }

    // Escapes the characters that java.net.URI refuses (such as the quotes and braces of a raw JSON
    // content parameter) and keeps the %-escapes already there.
    private static String escapeUrl(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            boolean escaped = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
            if (escaped || b < 128 && (Character.isLetterOrDigit(b) || URI_CHARS.indexOf(b) >= 0)) {
                sb.append((char) b);
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xF));
            }
        }
        return sb.toString();
    }

    private static boolean isHex(byte b) {
        return HEX.indexOf(Character.toUpperCase(b)) >= 0;
    }
}
