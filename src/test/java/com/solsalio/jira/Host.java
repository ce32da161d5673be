package com.solsalio.jira;

import com.solsalio.jira.util.MultipartWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import standin.AtmRestServer;
import standin.JiraHost;

/**
 * Starts the stand-in Jira once for all tests, and sends them requests as a user would.
 */
final class Host {
    static final String BASE = "http://localhost:" + JiraHost.PORT;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static JiraHost host;

    private Host() {
    }

    /** Starts the host once; gives the REST replacement's store, to check what it recorded. */
    static synchronized AtmRestServer rest() throws Exception {
        if (host == null) {
            host = JiraHost.start(JiraHost.PORT);
        }
        return host.rest;
    }

    /** GET, signed in as user unless user is null; redirects are not followed. */
    static HttpResponse<String> get(String path, String user) throws Exception {
        return CLIENT.send(request(path, user).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POST of a form with the file as its part "file" (none when file is null). */
    static HttpResponse<String> post(String path, String user, Map<String, String> fields, File file) throws Exception {
        MultipartWriter writer = MultipartWriter.newMultipartWriter();
        fields.forEach(writer::addTextPart);
        if (file != null) {
            writer.addFilePart("file", file);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writer.write(body);
        HttpRequest.Builder request = request(path, user).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        writer.forEachHeader(request::header);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder request(String path, String user) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path));
        if (user != null) {
            String credentials = user + ":secret";
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }
}
