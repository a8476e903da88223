/*
 * Stand-in for the publisher's account-mapping server that GoogleAccountMapper posts to: an HTTPS
 * server on loopback, with the key the build makes (the tests' trust store). It answers
 * POST /google/mapping and /google/mapping/target from its table of scope key -> player id, which
 * starts from the stand-in data's "authServer". A mapping to a target also re-binds the Google
 * account (the plus-scope key, its id) in the Session stand-in, as one back end would. Point
 * GoogleAccountMapper at it with setDomain(url()).
 */
package com.zalvovan.sknightsgb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalvovan.Session;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInData;

public class AuthServerStandIn implements HttpHandler {
    private final HttpsServer server;
    private final Map<String, String> table = new HashMap<String, String>();
    private final Deque<Object[]> failures = new ArrayDeque<Object[]>();

    public AuthServerStandIn() throws Exception {
        JSONObject data = StandInData.read().optJSONObject("authServer");
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            table.put(key, data.getString(key));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/google/mapping", this);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    // The next request gets this status and body instead of its answer, the way a failing server
    // would.
    public synchronized void failNext(int status, String body) {
        failures.add(new Object[] { status, body });
    }

    public synchronized String playerOf(String scopeKey) {
        return table.get(scopeKey);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private synchronized JSONObject answer(String path, Map<String, String> params) throws JSONException {
        boolean target = path.equals("/google/mapping/target");
        for (String name : new String[] { "gameCode", "playerId", "gameToken", "gameScopeKey", "plusScopeKey", target ? "targetPlayerId" : "gameCode" }) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                return new JSONObject().put("resultCode", 400).put("resultMessage", "missing parameter " + name);
            }
        }
        String gameScopeKey = params.get("gameScopeKey");
        String plusScopeKey = params.get("plusScopeKey");
        JSONObject data = new JSONObject();
        if (target) {
            table.put(gameScopeKey, params.get("targetPlayerId"));
            table.put(plusScopeKey, params.get("targetPlayerId"));
            Session.remap("GooglePlus", plusScopeKey, params.get("targetPlayerId"));
            data.put("returnVal", 0);
        } else {
            String gamePlayer = table.get(gameScopeKey);
            String plusPlayer = table.get(plusScopeKey);
            boolean two = gamePlayer != null && plusPlayer != null && !gamePlayer.equals(plusPlayer);
            data.put("returnVal", two ? 3 : 0).put("gameScopePlayerId", gamePlayer).put("plusScopePlayerId", plusPlayer);
        }
        return new JSONObject().put("resultCode", 200).put("resultMessage", "success").put("resultData", data);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        Object[] failure;
        synchronized (this) {
            failure = failures.poll();
        }
        try {
            Map<String, String> params = form(exchange.getRequestBody());
            if (failure != null) {
                status = (Integer) failure[0];
                body = (String) failure[1];
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                body = "";
            } else {
                body = answer(exchange.getRequestURI().getPath(), params).toString();
            }
        } catch (JSONException e) {
            status = 500;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
