package com.solsalio.jira.util;

import com.solsalio.jira.common.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Calls to the REST API over java.net, each with HTTP Basic credentials.
 */
public class HttpRestUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The body of a GET, or empty when the server answers an error or can't be reached.
     */
    public static String getJsonRequest(String url, String user, String pwd) {
        try {
            return send("GET", url, null, user, pwd);
        } catch (IOException e) {
            System.out.println("GET " + url + " failed: " + e.getMessage());
            return "";
        }
    }

    public static String postOrPutJsonRequest(String url, String json, String user, String pwd) throws IOException {
        return send("POST", url, json, user, pwd);
    }

    /**
     * POSTs the json and gives the "id" of what the server created.
     */
    public static String postJson(String url, String json, String user, String pwd) throws IOException {
        return objectMapper.readTree(send("POST", url, json, user, pwd)).get("id").asText();
    }

    /**
     * PUTs the json and gives the "id" of what the server updated.
     */
    public static String putJson(String url, String json, String user, String pwd) throws IOException {
        return objectMapper.readTree(send("PUT", url, json, user, pwd)).get("id").asText();
    }

    /**
     * The keys of the projects that Jira lists.
     */
    public static List<String> getProjectActive(String user, String pwd) {
        String resp = getJsonRequest(Constants.JIRA_ROOT_URL + Constants.PROJECT_URL, user, pwd);
        try {
            return StringUtils.isEmpty(resp) ? new ArrayList<>() : objectMapper.readTree(resp).findValuesAsText("key");
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Copies the stream into a new temporary folder, as a file named after the last part of fileName.
     */
    public static File copyInputStreamToFile(InputStream in, String fileName) throws IOException {
        File dir = Files.createTempDirectory("upload").toFile();
        dir.deleteOnExit();
        File file = new File(dir, new File(fileName).getName());
        file.deleteOnExit();
        Files.copy(in, file.toPath());
        return file;
    }

    /**
     * POSTs the stream as the multipart/form-data part "file", under its fileName.
     */
    public static String uploadFileStream(String url, InputStream in, String fileName, String user, String pwd) throws IOException {
        MultipartWriter writer = MultipartWriter.newMultipartWriter().addFilePart("file", copyInputStreamToFile(in, fileName));
        HttpURLConnection conn = open("POST", url, user, pwd);
        writer.forEachHeader(conn::setRequestProperty);
        try (OutputStream out = conn.getOutputStream()) {
            writer.write(out);
        }
        return read(conn);
    }

    private static String send(String method, String url, String json, String user, String pwd) throws IOException {
        HttpURLConnection conn = open(method, url, user, pwd);
        if (json != null) {
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(conn);
    }

    private static HttpURLConnection open(String method, String url, String user, String pwd) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setDoOutput(!"GET".equals(method));
        conn.setRequestProperty("Accept", "application/json");
        String credentials = Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
        conn.setRequestProperty("Authorization", "Basic " + credentials);
        return conn;
    }

    // getInputStream throws an IOException when the server answers an error status.
    private static String read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
