package com.ai.bmg.bcof.cmpt.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.apache.http.Header;
import org.junit.Test;

public class HttpConnectionPoolUtilTest {

    @Test
    public void postToClosedPortThrows() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            HttpConnectionPoolUtil.post("http://localhost:" + port + "/oppf?method=m", "{}", new Header[0]);
            fail("no exception");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void postSendsRawJsonQueryAndKeepsEscapes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getRawQuery() + "|" + exchange.getRequestMethod()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/oppf?sign=a%2Bb&content={\"a\":\"中 50%\"}";
            assertEquals("sign=a%2Bb&content=%7B%22a%22:%22%E4%B8%AD%2050%25%22%7D|POST",
                    HttpConnectionPoolUtil.post(url, "{}", new Header[0]));
        } finally {
            server.stop(0);
        }
    }
}
