/*
 * Loads the Quran once per test through the activity's repository and checks its order and
 * numbering and how verses pick a translation. It also checks the rules of search: trimming,
 * ignoring case and ё, matching by surah name, and the limit in Quran order.
 */
package com.evmevik.islamiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuranRepositoryTest {
    private MainActivity activity;
    private List<Models.Surah> surahs;

    @Before public void load() throws Exception {
        activity = MainActivityTest.start();
        surahs = MainActivityTest.loaded(activity);
    }

    @Test public void loadsSurahsAndVersesInOrderWithTheEnglishBesideTheRussian() throws Exception {
        // globalId counts verses across the whole Quran from 1, while verseId restarts at 1 in
        // each surah.
        int globalId = 1;
        for (int i = 0; i < surahs.size(); i++) {
            Models.Surah surah = surahs.get(i);
            assertEquals(i + 1, surah.id);
            assertEquals(surah.totalVerses, surah.verses.size());
            for (int j = 0; j < surah.verses.size(); j++) {
                assertEquals(j + 1, surah.verses.get(j).verseId);
                assertEquals(globalId++, surah.verses.get(j).globalId);
            }
        }
        Models.Verse first = surahs.get(1).verses.get(0);
        // Al-Fatiha has seven verses, so the first verse of surah 2 is global verse 8.
        assertEquals(8, first.globalId);
        Models.Verse opening = surahs.get(0).verses.get(0);
        assertEquals("Во имя Аллаха, Милостивого, Милосердного", opening.translations.get("ru_kuliev_json"));
        assertEquals("In the name of Allah, the Entirely Merciful, the Especially Merciful", opening.translations.get("en_saheeh"));
        assertEquals("Al-Baqarah", activity.quran.surahById(2).transliteration);
        // There are 114 surahs, so id 115 is not found and gives null.
        assertNull(activity.quran.surahById(115));
        // A second load is served from the same copy.
        assertSame(surahs, MainActivityTest.loaded(activity));
    }

    @Test public void readsAVerseInEachOptionFallingBackToTheJsonRussian() {
        Models.Verse verse = activity.quran.surahById(1).verses.get(0);
        String russian = "Во имя Аллаха, Милостивого, Милосердного";
        for (Models.TranslationOption option : QuranRepository.OPTIONS) {
            // Only en_saheeh has its own text for this verse; every other option is expected to
            // fall back to the Russian.
            String expected = option.key.equals("en_saheeh") ? "In the name of Allah, the Entirely Merciful, the Especially Merciful" : russian;
            assertEquals(option.key, expected, verse.translation(option.key));
        }
        assertEquals(russian, verse.translation("unknown"));
    }

    @Test public void searchFollowsItsRules() {
        QuranRepository quran = activity.quran;
        // After trimming, a one-letter query returns nothing.
        assertTrue(quran.search(" а ", "ru_kuliev_tanzil", 100).isEmpty());
        // A repository that was never loaded finds nothing, even for a common word.
        assertTrue(new QuranRepository(activity).search("аллах", "ru_kuliev_tanzil", 100).isEmpty());
        // Case and ё do not matter.
        List<Models.Verse> plain = quran.search("еще", "ru_kuliev_tanzil", 10_000);
        assertEquals(301, plain.size());
        // The 301 verses of the plain query must come back identical when the query is padded with
        // spaces and upper-cased.
        assertEquals(plain, quran.search("  ЕЩЁ ", "ru_kuliev_tanzil", 10_000));
        // A surah's name matches all of its verses.
        List<Models.Verse> cow = quran.search("al-baqarah", "en_saheeh", 10_000);
        // 286 is the verse count of Al-Baqarah, and the lower-case query still matches its
        // transliteration.
        assertEquals(286, cow.size());
        assertTrue(cow.stream().allMatch(verse -> verse.surahId == 2));
        // The first matches in Quran order, up to the limit.
        List<Models.Verse> limited = quran.search("милосерд", "ru_kuliev_tanzil", 3);
        assertEquals(3, limited.size());
        // Verse 2 of surah 1 is skipped between global ids 1 and 3, and the third match already
        // comes from surah 2.
        assertEquals(1, limited.get(0).globalId);
        assertEquals(3, limited.get(1).globalId);
        assertEquals(2, limited.get(2).surahId);
    }
}
