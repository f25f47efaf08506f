package com.evmevik.islamiclibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

/**
 * The start of the app. It joins the store, the API client, the Quran repository and the bottom
 * audio panel, and starts loading the Quran.
 */
public class MainActivity extends Activity {
    QuranRepository quran;
    AudioPlayerPanel audioPanel;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataStore store = new DataStore(this);
        ApiClient api = new ApiClient(getString(R.string.api_base_url));
        quran = new QuranRepository(this);
        audioPanel = new AudioPlayerPanel(this, api, store);
        FrameLayout root = new FrameLayout(this);
        // The panel's setExpanded resizes it only inside a FrameLayout.
        root.addView(audioPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        quran.load(new ApiClient.Callback<List<Models.Surah>>() {
            // The repository keeps the loaded surahs for the screens that read them.
            @Override public void onSuccess(List<Models.Surah> surahs) {}
            @Override public void onError(Exception error) {
                Toast.makeText(MainActivity.this, "Коран не загрузился", Toast.LENGTH_LONG).show();
            }
        });
    }
}
