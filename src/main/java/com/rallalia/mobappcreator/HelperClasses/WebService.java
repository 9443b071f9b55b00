package com.rallalia.mobappcreator.HelperClasses;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/** Calls to the app's server: the method goes after the base address, the params in a POST form body. */
public class WebService {
    /** The server's address; the system property mobappcreator.server replaces it when set. */
    public static final String SERVER = "https://service.example";
    /**
     * Ends with "/", so a method name or path is added straight after it.
     */
    public static final String API_URL = SERVER + "/api/v3/";
    /**
     * Used for both connecting and reading, so one call can take about 30 s before it fails.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String baseUrl;

    public WebService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The answer's body, or null when the call fails in any way. */
    public String webPost(String method, Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value is sent as "key=" rather than dropped.
                String value = param.getValue() == null ? "" : param.getValue();
                // Joined as "a=1&b=2". URLEncoder turns a space into "+" and "@" into "%40".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            // The "\\A" delimiter reads the whole body as one token. An empty body gives "", not
            // null.
            try (Scanner body = new Scanner(connect(baseUrl + method, form.toString()).getInputStream(), "UTF-8")) {
                return body.useDelimiter("\\A").hasNext() ? body.next() : "";
            }
        } catch (Exception e) {
            // A non-200 answer also lands here, because connect throws for it.
            return null;
        }
    }

    /** Opens a GET to url, or a POST of form, on the address that mobappcreator.server gives; throws unless 200. */
    public static HttpURLConnection connect(String url, String form) throws IOException {
        String server = System.getProperty("mobappcreator.server");
        if (server != null && url.startsWith(SERVER))
            url = server + url.substring(SERVER.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (form != null) {
            // Setting doOutput makes HttpURLConnection send a POST. A null form leaves it a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // getResponseCode sends the request and waits for the answer. Callers only ever read a 200
        // body.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        return connection;
    }
}
