/*
 * Checks that post throws ConnectException, rather than returning, when nothing listens on the
 * target port.
 */
package com.ai.bmg.bcof.cmpt.service.util;

import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.ServerSocket;
import org.apache.http.Header;
import org.junit.Test;

public class HttpConnectionPoolUtilTest {

    @Test
    public void postToClosedPortThrows() throws Exception {
        int port;
        // Port 0 takes a free port; closing the socket leaves it with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            HttpConnectionPoolUtil.post("http://localhost:" + port + "/oppf?method=m", "{}", new Header[0]);
            fail("no exception");
        } catch (ConnectException expected) {
        }
    }
}
