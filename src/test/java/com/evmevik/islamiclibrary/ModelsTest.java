/*
 * Checks how the catalog records are read from JSON. It covers which keys each fromJson maps to
 * fields, the defaults taken when keys are absent, and how a verse picks a translation when the
 * one asked for is blank or missing.
 */
package com.evmevik.islamiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ModelsTest {
    @Test public void readsCatalogRecords() throws Exception {
        // file_size 5,000,000,000 is above the int limit of 2,147,483,647, so this checks that the
        // size is read as a long.
        Models.Book book = Models.Book.fromJson(new JSONObject("{\"id\":3,\"title\":\"Сорок хадисов\",\"author\":\"ан-Навави\",\"rating\":4.5,\"is_featured\":true,\"file_size\":5000000000,\"tags\":\"хадис,основы\"}"));
        assertEquals(3, book.id);
        assertEquals("Сорок хадисов", book.title);
        assertEquals("ан-Навави", book.author);
        assertEquals(4.5, book.rating, 0);
        assertTrue(book.featured);
        assertEquals(5_000_000_000L, book.fileSize);
        assertEquals("хадис,основы", book.tags);
        Models.Category category = Models.Category.fromJson(new JSONObject("{\"id\":2,\"name\":\"Акыда\",\"books_count\":12}"));
        assertEquals("Акыда", category.name);
        // books_count lands in count for both categories and collections.
        assertEquals(12, category.count);
        Models.Collection collection = Models.Collection.fromJson(new JSONObject("{\"id\":5,\"books_count\":4,\"is_featured\":false}"));
        assertEquals(4, collection.count);
        assertFalse(collection.featured);
        Models.Audio audio = Models.Audio.fromJson(new JSONObject("{\"id\":9,\"title\":\"Лекция\",\"duration_seconds\":3600,\"file_url\":\"http://localhost/a.mp3\"}"));
        assertEquals(9, audio.id);
        assertEquals(3600, audio.durationSeconds);
        assertEquals("http://localhost/a.mp3", audio.fileUrl);
    }

    @Test public void missingKeysTakeTheirDefaults() throws Exception {
        JSONObject empty = new JSONObject();
        Models.Book book = Models.Book.fromJson(empty);
        assertEquals("Без названия", book.title);
        assertEquals("pdf", book.fileType);
        // An absent rating is NaN rather than 0, which keeps a missing rating apart from a zero
        // one.
        assertTrue(Double.isNaN(book.rating));
        assertEquals("unknown", book.verificationStatus);
        assertEquals("beginner", book.difficulty);
        assertEquals("published", book.publishStatus);
        assertFalse(book.featured);
        Models.Category category = Models.Category.fromJson(empty);
        assertEquals("Раздел", category.name);
        assertEquals("#1D6F42", category.color);
        Models.Collection collection = Models.Collection.fromJson(empty);
        // An absent is_featured makes a collection featured but leaves a book not featured.
        assertTrue(collection.featured);
        assertEquals("Подборка", collection.title);
        assertEquals("#1B5E20", collection.color);
        Models.Audio audio = Models.Audio.fromJson(empty);
        assertEquals("Аудио", audio.title);
        assertEquals("mp3", audio.fileType);
        assertEquals("ru", audio.language);
        assertEquals(0, audio.id);
    }

    @Test public void aBlankOrMissingTranslationFallsBackToTheJsonRussian() {
        Models.Verse verse = new Models.Verse();
        // A verse with no translations gives an empty string, not null.
        assertEquals("", verse.translation("en_saheeh"));
        verse.translations.put("ru_kuliev_json", "Хвала Аллаху");
        // Two spaces count as blank, so the Russian under ru_kuliev_json is returned instead.
        verse.translations.put("en_saheeh", "  ");
        assertEquals("Хвала Аллаху", verse.translation("en_saheeh"));
    }
}
