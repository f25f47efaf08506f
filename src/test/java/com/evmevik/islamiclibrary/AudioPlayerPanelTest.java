/*
 * Drives the activity's audio panel under Robolectric through its visible controls, which are
 * found by their text. The tests check what the panel shows, what it saves in the shared settings,
 * its notification, and how it reacts to a file that fails to open. Each track's duration is
 * registered with the shadow player first. Main-looper time only moves when a test calls idleFor,
 * so preparing, seeking and playing to the end happen only then.
 */
package com.evmevik.islamiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPanelTest {
    private MainActivity activity;
    private AudioPlayerPanel panel;

    @Before public void start() {
        activity = MainActivityTest.start();
        panel = activity.audioPanel;
    }

    static Models.Audio audio(int id, String title, String url, int durationMs) {
        // Registers the URL's duration and a 100 ms preparation delay with the shadow player, so a
        // test must idle at least 100 ms before the track counts as prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        Models.Audio audio = new Models.Audio();
        audio.id = id;
        audio.title = title;
        audio.fileUrl = url;
        return audio;
    }

    static void idleFor(int ms) {
        // Moves the main looper's clock forward by ms and runs each task that falls due in that
        // time, including player callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first TextView or Button under the view that shows the text, or null. */
    static TextView view(View view, String text) {
        // Searches depth-first and checks a view before its children; buttons match too because
        // they extend TextView, and the text must equal the label exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = view(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private SharedPreferences store() {
        // Uses the same file name as DataStore, so the test reads what the panel saved.
        return activity.getSharedPreferences("islamic_library", Context.MODE_PRIVATE);
    }

    private List<Models.Audio> recitations() {
        // Three recitations with negative ids and one-second tracks, so a whole track plays within
        // idleFor(1000).
        return Arrays.asList(audio(-1, "Аль-Фатиха", "http://localhost/quran/1.mp3", 1000),
                audio(-2, "Аль-Бакара", "http://localhost/quran/2.mp3", 1000),
                audio(-3, "Аль Имран", "http://localhost/quran/3.mp3", 1000));
    }

    @Test public void playsALecture() {
        // 3,725,000 ms is 3,725 s, or 62 minutes 5 seconds, which the time label shows as 62:05.
        Models.Audio lecture = audio(7, "О терпении", "http://localhost/audio/7.mp3", 3_725_000);
        lecture.speaker = "Шейх";
        lecture.topic = "Терпение";
        panel.play(lecture);

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(view(panel, "О терпении"));
        assertNotNull(view(panel, "Шейх • Терпение"));
        TextView playPause = view(panel, "Пауза");
        assertFalse(playPause.isEnabled());
        idleFor(100);
        assertTrue(playPause.isEnabled());
        playPause.performClick();
        assertEquals("Слушать", playPause.getText().toString());
        view(panel, "+15").performClick();
        idleFor(500);
        // While paused at 0:00, +15 seeks to 15,000 ms, shown as 0:15.
        assertNotNull(view(panel, "0:15 / 62:05"));
        view(panel, "-15").performClick();
        idleFor(500);
        // This second -15 would reach -15,000 ms; the label staying at 0:00 shows the seek stops
        // at the start.
        view(panel, "-15").performClick();
        idleFor(500);
        assertNotNull(view(panel, "0:00 / 62:05"));
        playPause.performClick();
        assertEquals("Пауза", playPause.getText().toString());

        TextView speed = view(panel, "1x");
        // Clicks go 1x → 1.25x → 1.5x → 0.75x and back to 1x, and the last choice is stored under
        // audio_speed.
        for (String label : new String[] {"1.25x", "1.5x", "0.75x", "1x"}) {
            speed.performClick();
            assertEquals(label, speed.getText().toString());
        }
        assertEquals(1.0f, store().getFloat("audio_speed", 0), 0);

        view(panel, "×").performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The player is released, so the button no longer pauses anything.
        playPause.performClick();
        assertEquals("Пауза", playPause.getText().toString());
    }

    @Test public void aSavedSpeedOutsideTheCycleFallsToOne() {
        // commit writes at once, so the value is in place before the new activity and its panel
        // are built.
        store().edit().putFloat("audio_speed", 2.0f).commit();
        panel = MainActivityTest.start().audioPanel;
        panel.play(audio(8, "Лекция", "http://localhost/audio/8.mp3", 60_000));
        TextView speed = view(panel, "1x");
        // 2.0 is not in the cycle, so the label reads 1x and one click stays on 1x instead of
        // moving to 1.25x, and 1.0 is saved.
        speed.performClick();
        assertEquals("1x", speed.getText().toString());
        assertEquals(1.0f, store().getFloat("audio_speed", 0), 0);
    }

    @Test public void playsRecitationsAsAQueue() {
        // A saved speed of 1.5 that the queue must neither use nor overwrite.
        store().edit().putFloat("audio_speed", 1.5f).commit();
        panel.playQueue(recitations(), 0);

        TextView speed = view(panel, "1x");
        // Recitations hide the speed button; the subtitle fixes the speed at 1x and gives the
        // position in the queue.
        assertEquals(View.GONE, speed.getVisibility());
        assertNotNull(view(panel, "Коран • скорость 1x • 1 из 3"));
        idleFor(100);
        view(panel, "След.").performClick();
        assertNotNull(view(panel, "Коран • скорость 1x • 2 из 3"));
        // Prepared, then played to its end.
        idleFor(100);
        idleFor(1000);
        // The second track ends and the queue moves to the third without a click.
        assertNotNull(view(panel, "Коран • скорость 1x • 3 из 3"));
        assertFalse(view(panel, "След.").isEnabled());
        idleFor(100);
        idleFor(1000);
        // When the last track ends nothing follows: the button offers to play again and the queue
        // stays on 3 of 3.
        assertNotNull(view(panel, "Слушать"));
        assertNotNull(view(panel, "Коран • скорость 1x • 3 из 3"));
        assertEquals(1.5f, store().getFloat("audio_speed", 0), 0);
    }

    @Test public void anEmptyQueueStartsNothing() {
        panel.playQueue(Collections.emptyList(), 0);
        panel.playQueue(null, 0);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test public void resumesAtAPositionAndSavesTheLastAudio() {
        Models.Audio lecture = audio(11, "Намаз", "http://localhost/audio/11.mp3", 600_000);
        lecture.speaker = "Имам";
        // Starts 120,000 ms (2:00) into a 600,000 ms (10:00) track.
        panel.playAt(lecture, 120_000);
        idleFor(100);
        view(panel, "Пауза").performClick();
        assertNotNull(view(panel, "2:00 / 10:00"));
        // Pausing saved the id, position, title, speaker and URL under their last_audio_ keys.
        SharedPreferences store = store();
        assertEquals(11, store.getInt("last_audio_id", 0));
        assertEquals(120_000, store.getInt("last_audio_position", 0));
        assertEquals("Намаз", store.getString("last_audio_title", null));
        assertEquals("Имам", store.getString("last_audio_speaker", null));
        assertEquals("http://localhost/audio/11.mp3", store.getString("last_audio_url", null));

        // The index is clamped into the queue; only the first track resumes, the next starts at 0.
        panel.playQueueAt(recitations(), 7, 500);
        // Index 7 in a three-item queue lands on the last item, 3 of 3.
        assertNotNull(view(panel, "Коран • скорость 1x • 3 из 3"));
        panel.playQueueAt(recitations(), 0, 500);
        idleFor(100);
        view(panel, "Пауза").performClick();
        // 500 ms shows as 0:00 on a one-second track, while the saved position keeps the exact
        // 500.
        assertNotNull(view(panel, "0:00 / 0:01"));
        assertEquals(500, store.getInt("last_audio_position", 0));
        // The rest of the track, then the next one is prepared.
        view(panel, "Слушать").performClick();
        idleFor(500);
        idleFor(100);
        view(panel, "Пауза").performClick();
        // The later pause saved the second recitation's id and position, so the saved record moved
        // to the track now playing.
        assertEquals(-2, store.getInt("last_audio_id", 0));
        assertEquals(0, store.getInt("last_audio_position", -1));
    }

    @Test public void showsTheNotificationAndObeysItsActions() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        panel.play(audio(12, "Пост", "http://localhost/audio/12.mp3", 60_000));
        idleFor(100);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(5101);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Пост", shown.extras.getString(Notification.EXTRA_TITLE));
        // The first action pauses: the panel shows the play label and the notification loses its
        // ongoing flag. The second action closes the panel and cancels the notification.
        shown.actions[0].actionIntent.send();
        idleFor(10);
        assertNotNull(view(panel, "Слушать"));
        assertEquals(0, shadowOf(manager).getNotification(5101).flags & Notification.FLAG_ONGOING_EVENT);
        shown.actions[1].actionIntent.send();
        idleFor(10);
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(shadowOf(manager).getNotification(5101));
    }

    @Test public void asksForTheNotificationPermissionFirst() {
        panel.play(audio(13, "Зякят", "http://localhost/audio/13.mp3", 60_000));
        idleFor(100);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Without the grant nothing is posted, and the last permission request names
        // POST_NOTIFICATIONS.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void anAudioThatDoesNotOpenSaysSo() {
        Models.Audio broken = new Models.Audio();
        broken.id = 14;
        broken.title = "Нет файла";
        broken.fileUrl = "http://localhost/audio/missing.mp3";
        // Makes setting this URL as the data source throw IOException, and no duration is
        // registered for it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.fileUrl), new java.io.IOException("not found"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        panel.play(broken);
        // The failure shows its toast during play itself, without idling.
        assertEquals("Аудио не открылось", ShadowToast.getTextOfLatestToast());
        TextView playPause = view(panel, "Пауза");
        assertTrue(playPause.isEnabled());
        // Nothing opened, so the play button starts nothing and no playback is shown.
        playPause.performClick();
        idleFor(100);
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(5101));
    }
}
