/*
 * Posts a string body with the given headers through one pooled HTTP client and returns the
 * response body as text, using DEFAULT_CHARSET to encode the request and decode the reply.
 */
package com.ai.bmg.bcof.cmpt.service.util;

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

    /**
     * Built once at class load and shared by every call, so concurrent posts draw connections from
     * one pool.
     */
    private static CloseableHttpClient httpClient = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager()).build();

    // POST 请求, 返回响应内容
    public static String post(String url, String body, Header[] headers) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(headers);
        httpPost.setEntity(new StringEntity(body, DEFAULT_CHARSET));
        // Closing the response returns its connection to the pool; the status code is not checked,
        // and connection errors propagate to the caller.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);
        }
    }
}
