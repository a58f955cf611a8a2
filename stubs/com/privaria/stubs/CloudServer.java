package com.privaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the app's cloud server, which can't be had here: a small HTTP server on
 * 127.0.0.1. POST /files?name=..&message=.. with the file as the body stores the file with its
 * message and answers {"url": its link}; an empty upload is refused with 400. GET on a link
 * answers the file.
 */
public class CloudServer implements HttpHandler {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final Map<String, String> mMessages = new LinkedHashMap<String, String>();

    public static CloudServer start() throws IOException {
        return new CloudServer();
    }

    private CloudServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/files", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The message stored with the file of that name uploaded last, null when there is none. */
    public synchronized String findMessage(String fileName) {
        String message = null;
        for (Map.Entry<String, String> upload : mMessages.entrySet()) {
            if (upload.getKey().endsWith("/" + fileName)) message = upload.getValue();
        }
        return message;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> query = YouTubeApiServer.parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] file = exchange.getRequestBody().readAllBytes();
            String name = query.get("name");
            if (file.length == 0 || name == null || name.isEmpty()) {
                code = 400;
                answer = "{\"error\":\"empty upload\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                String link = getUrl() + "files/" + (mFiles.size() + 1) + "/" + name.replaceAll("[^\\w.-]", "_");
                mFiles.put(link, file);
                mMessages.put(link, query.get("message"));
                answer = ("{\"url\":\"" + link + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } else {
            answer = mFiles.get(getUrl() + exchange.getRequestURI().getPath().substring(1));
            if (answer == null) {
                code = 404;
                answer = new byte[0];
            }
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
