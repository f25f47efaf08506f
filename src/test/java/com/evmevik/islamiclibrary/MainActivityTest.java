/*
 * Starts the real activity under Robolectric and checks that it attaches the audio panel hidden
 * and loads the whole Quran without the failure toast. start and loaded also serve the other tests
 * as helpers.
 */
package com.evmevik.islamiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // onCreate has run and the panel is attached.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits on the main looper for the activity's repository to finish loading. */
    static List<Models.Surah> loaded(MainActivity activity) throws InterruptedException {
        // A one-element holder, since the callback cannot assign a local variable.
        List<List<Models.Surah>> result = new ArrayList<>();
        activity.quran.load(new ApiClient.Callback<List<Models.Surah>>() {
            @Override public void onSuccess(List<Models.Surah> surahs) { result.add(surahs); }
            @Override public void onError(Exception error) { throw new AssertionError(error); }
        });
        long deadline = System.currentTimeMillis() + 60_000;
        // Callbacks arrive on the main thread, so the loop runs the main looper between short
        // sleeps; after 60 s with no result, get(0) throws.
        while (result.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get(0);
    }

    @Test public void startsWithTheHiddenPanelAndLoadsTheQuran() throws Exception {
        MainActivity activity = start();

        assertTrue(activity.audioPanel.isAttachedToWindow());
        assertEquals(View.GONE, activity.audioPanel.getVisibility());
        List<Models.Surah> surahs = loaded(activity);
        assertEquals(114, surahs.size());
        assertEquals(6236, surahs.stream().mapToInt(surah -> surah.verses.size()).sum());
        assertNull(ShadowToast.getLatestToast());
    }
}
