/*
 * Runs URLConnectionUtil against a local JDK HttpServer that echoes each request back. The test
 * checks the GET and POST bodies, and the null returned for a non-200 status and for a server that
 * is gone.
 */
package com.syrarel.tskapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class URLConnectionUtilTest {

    @Test
    public void getAndPostReturnTheBodyOrNull() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                InputStream is = ex.getRequestBody();
                int b;
                while ((b = is.read()) != -1) {
                    in.write(b);
                }
                // A GET sends no Content-Type, so getFirst yields null and the echo shows the word
                // null; for a POST the charset parameter is cut off.
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                // The trailing 中 checks that the reply is decoded as UTF-8.
                byte[] out = (ex.getRequestMethod() + " " + type.split(";")[0] + " " + in.toString("UTF-8") + " 中")
                        .getBytes("UTF-8");
                // The /echo context also catches /echo/missing, which this handler answers with
                // 404.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/echo") ? 200 : 404, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The two spaces surround the empty GET body.
            assertEquals("GET null  中", URLConnectionUtil.doGet(base + "/echo"));
            assertEquals("POST application/x-www-form-urlencoded a=1&b=中 中",
                    URLConnectionUtil.doPost(base + "/echo", "a=1&b=中"));
            assertNull(URLConnectionUtil.doGet(base + "/echo/missing"));
            server.stop(0);
            // With the server stopped the connection fails, and the caught exception becomes null.
            assertNull(URLConnectionUtil.doGet(base + "/echo"));
        } finally {
            server.stop(0);
        }
    }
}
