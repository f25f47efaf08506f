/*
 * Loads the Quran text and several translations from bundled assets once, on a single background
 * thread, then answers lookups and searches from the in-memory result. load() builds the list
 * through loadInternal: a Russian JSON file supplies surahs, verses and running global ids, then
 * Tanzil pipe-delimited files and an English JSON file add translations onto the same Verse
 * objects under their option keys. Both success and error callbacks are posted to the main looper.
 * current(), search() and surahById() read the shared cached field and return an empty list or
 * null until a load has finished.
 */
package com.evmevik.islamiclibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuranRepository {
    /**
     * Each key here matches a translation key written during loadInternal, so every listed option
     * has text once loading succeeds.
     */
    static final List<Models.TranslationOption> OPTIONS = Arrays.asList(
            new Models.TranslationOption("ru_kuliev_tanzil", "Э. Кулиев", "Кулиев", "Tanzil: ru.kuliev"),
            new Models.TranslationOption("ru_kuliev_alsaadi", "Кулиев + ас-Саади", "ас-Саади", "Tanzil: ru.kuliev-alsaadi"),
            new Models.TranslationOption("ru_abuadel", "Абу Адель", "Абу Адель", "Tanzil: ru.abuadel"),
            new Models.TranslationOption("en_saheeh", "Saheeh International", "Saheeh", "quran-json/Tanzil"));

    private final AssetManager assets;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written on the executor thread and read by callers; it stays null after a failed load, so a
     * later load() parses the assets again.
     */
    private List<Models.Surah> cached;

    QuranRepository(Context context) {
        assets = context.getAssets();
    }

    void load(ApiClient.Callback<List<Models.Surah>> callback) {
        if (cached != null) {
            // Even when cached, the callback is posted rather than called directly, so onSuccess
            // always runs on the main thread after load() has returned.
            main.post(() -> callback.onSuccess(cached));
            return;
        }
        executor.execute(() -> {
            try {
                cached = loadInternal();
                main.post(() -> callback.onSuccess(cached));
            } catch (Exception error) {
                main.post(() -> callback.onError(error));
            }
        });
    }

    List<Models.Surah> current() {
        // Returns the shared cached list itself; callers get a fresh empty list only before
        // loading completes.
        return cached == null ? new ArrayList<>() : cached;
    }

    List<Models.Verse> search(String query, String translationKey, int limit) {
        String needle = normalize(query);
        List<Models.Verse> result = new ArrayList<>();
        // Queries shorter than two characters after trimming return nothing, which avoids matching
        // nearly every verse.
        if (needle.length() < 2 || cached == null) return result;
        for (Models.Surah surah : cached) {
            for (Models.Verse verse : surah.verses) {
                // Surah title and transliteration are part of each verse's haystack, so a query
                // matching a surah's name returns that surah's verses in order; with limit 50, a
                // 286-verse surah yields its first 50.
                String haystack = normalize(surah.translation + " " + surah.transliteration + " " + verse.arabic + " " + verse.translation(translationKey));
                if (haystack.contains(needle)) {
                    result.add(verse);
                    // A limit of zero or less still returns the first match, because the size
                    // check runs only after adding.
                    if (result.size() >= limit) return result;
                }
            }
        }
        return result;
    }

    Models.Surah surahById(int id) {
        if (cached == null) return null;
        for (Models.Surah surah : cached) {
            if (surah.id == id) return surah;
        }
        return null;
    }

    private List<Models.Surah> loadInternal() throws Exception {
        // The base must be built first because every merge indexes into its surahs and verses; the
        // Kuliev Tanzil file then overwrites the JSON copy stored under the same key for each line
        // it provides.
        List<Models.Surah> result = loadBaseRussianJson();
        mergeTanzil(result, "quran/ru_kuliev_tanzil.txt", "ru_kuliev_tanzil");
        mergeTanzil(result, "quran/ru_kuliev_alsaadi_tanzil.txt", "ru_kuliev_alsaadi");
        mergeTanzil(result, "quran/ru_abuadel_tanzil.txt", "ru_abuadel");
        mergeQuranJsonTranslation(result, "quran/quran_en.json", "en_saheeh");
        return result;
    }

    private List<Models.Surah> loadBaseRussianJson() throws Exception {
        JSONArray source = new JSONArray(readAsset("quran/quran_ru.json"));
        List<Models.Surah> result = new ArrayList<>();
        int globalId = 1;
        for (int i = 0; i < source.length(); i++) {
            JSONObject chapter = source.getJSONObject(i);
            Models.Surah surah = new Models.Surah();
            surah.id = chapter.optInt("id");
            surah.name = chapter.optString("name");
            surah.transliteration = chapter.optString("transliteration");
            surah.translation = chapter.optString("translation");
            surah.type = chapter.optString("type");
            surah.totalVerses = chapter.optInt("total_verses");
            JSONArray verses = chapter.getJSONArray("verses");
            for (int j = 0; j < verses.length(); j++) {
                JSONObject sourceVerse = verses.getJSONObject(j);
                Models.Verse verse = new Models.Verse();
                verse.surahId = surah.id;
                verse.verseId = sourceVerse.optInt("id");
                // Counts verses across all surahs from 1, so the first verse of surah 2 gets surah
                // 1's verse count plus one.
                verse.globalId = globalId++;
                verse.arabic = sourceVerse.optString("text");
                verse.translations.put("ru_kuliev_json", sourceVerse.optString("translation"));
                // Seeding the Tanzil key from the JSON leaves text in place for any verse the
                // Tanzil file lacks.
                verse.translations.put("ru_kuliev_tanzil", sourceVerse.optString("translation"));
                surah.verses.add(verse);
            }
            result.add(surah);
        }
        return result;
    }

    private void mergeQuranJsonTranslation(List<Models.Surah> base, String path, String key) throws Exception {
        JSONArray source = new JSONArray(readAsset(path));
        // Matches surahs and verses by array position, not by id; extra entries on either side are
        // ignored.
        for (int i = 0; i < source.length() && i < base.size(); i++) {
            JSONArray verses = source.getJSONObject(i).optJSONArray("verses");
            if (verses == null) continue;
            Models.Surah surah = base.get(i);
            for (int j = 0; j < verses.length() && j < surah.verses.size(); j++) {
                surah.verses.get(j).translations.put(key, verses.getJSONObject(j).optString("translation"));
            }
        }
    }

    private void mergeTanzil(List<Models.Surah> base, String path, String key) throws Exception {
        try (InputStream stream = assets.open(path); BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int first = line.indexOf('|');
                int second = line.indexOf('|', first + 1);
                // A missing or leading first '|' gives first <= 0, and a missing second gives -1,
                // so such lines are skipped; a non-numeric prefix throws and reaches onError
                // through load().
                if (first <= 0 || second <= first) continue;
                int surahId = Integer.parseInt(line.substring(0, first));
                int verseId = Integer.parseInt(line.substring(first + 1, second));
                String text = line.substring(second + 1).trim();
                if (surahId < 1 || surahId > base.size()) continue;
                // Surah and verse numbers are 1-based and map to list positions, e.g. "2|255|..."
                // sets index 254 of the second surah.
                Models.Surah surah = base.get(surahId - 1);
                if (verseId < 1 || verseId > surah.verses.size()) continue;
                surah.verses.get(verseId - 1).translations.put(key, text);
            }
        }
    }

    private String readAsset(String path) throws Exception {
        try (InputStream stream = assets.open(path); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] temp = new byte[32768];
            int read;
            while ((read = stream.read(temp)) != -1) {
                buffer.write(temp, 0, read);
            }
            // All bytes are gathered before decoding, so a multibyte UTF-8 character split across
            // two 32 KB reads is not corrupted.
            return buffer.toString("UTF-8");
        }
    }

    private static String normalize(String input) {
        // Applied to both query and haystack; folding ё to е lets a query typed with е match text
        // spelled with ё.
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }
}
