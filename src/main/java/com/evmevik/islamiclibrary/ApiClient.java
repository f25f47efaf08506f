package com.evmevik.islamiclibrary;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the library's API server. Requests run on one worker thread, off the main thread.
 */
final class ApiClient {
    /**
     * Receives the result of an asynchronous call on the main thread.
     */
    interface Callback<T> {
        void onSuccess(T value);
        void onError(Exception error);
    }

    private final String baseUrl;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The base URL ends with a slash, for example "http://localhost:8080/api/".
     */
    ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Counts one play of the audio on the server. The answer and any failure are ignored.
     */
    void postAudioPlay(int id) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + "audio/" + id + "/play").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.getOutputStream().close();
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
