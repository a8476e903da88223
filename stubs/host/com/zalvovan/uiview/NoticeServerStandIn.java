/*
 * Stand-in for the publisher's notice server: an HTTP server on loopback at the port of the stand-in
 * data's webviewUrl. It answers NoticeNetwork's count request (GET .../notice/count) with
 * {"totalCount":<number of the data's "notices">,"rtnCode":0}, reading the data at each request.
 */
package com.zalvovan.uiview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

import standin.StandInData;

public class NoticeServerStandIn implements HttpHandler {
    private final HttpServer server;

    public NoticeServerStandIn() throws IOException {
        int port = Uri.parse(StandInData.read().optJSONObject("urls").optString("webviewUrl")).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String body = "";
        if (exchange.getRequestURI().getPath().endsWith("/notice/count")) {
            JSONArray notices = StandInData.read().optJSONArray("notices");
            status = 200;
            body = "{\"totalCount\":" + (notices == null ? 0 : notices.length()) + ",\"rtnCode\":0}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
