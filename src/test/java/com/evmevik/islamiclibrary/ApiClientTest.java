/*
 * Checks that the audio panel reports plays to the API only for lectures. A local HTTP server
 * records each request's method and path. A recitation with a negative id plays first, then a
 * lecture, and the first request the server records must be the lecture's.
 */
package com.evmevik.islamiclibrary;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test public void reportsPlaysOfLecturesOnly() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = MainActivityTest.start();
            ApiClient api = new ApiClient("http://localhost:" + server.getAddress().getPort() + "/api/");
            AudioPlayerPanel panel = new AudioPlayerPanel(activity, api, new DataStore(activity));
            panel.play(AudioPlayerPanelTest.audio(-2, "Аль-Бакара", "http://localhost/quran/2.mp3", 60_000));
            // Lets the 100 ms preparation delay registered for the track pass before the next
            // track replaces it.
            AudioPlayerPanelTest.idleFor(100);
            panel.play(AudioPlayerPanelTest.audio(12, "Пост", "http://localhost/audio/12.mp3", 60_000));
            AudioPlayerPanelTest.idleFor(100);

            // Requests go out in order, so a report of the recitation would have come first.
            assertEquals("POST /api/audio/12/play", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
