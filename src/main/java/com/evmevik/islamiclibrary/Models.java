/*
 * Plain data holders for the library's Quran text, audio items, book collections, categories and
 * books. The Quran types (Verse, Surah) are filled field by field by other code, while Audio,
 * Collection, Category and Book each build themselves from one JSON object through a static
 * fromJson. The fromJson methods use the org.json opt* getters, so a missing key never throws:
 * numbers become 0, booleans false unless a default is given, and strings take the literal default
 * passed in. No instance is validated after parsing, and callers read and write the fields
 * directly.
 */
package com.evmevik.islamiclibrary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Models {
    private Models() {}

    /**
     * Immutable description of one selectable Quran translation; key is the lookup name used in
     * Verse.translations, and the labels and source are display text.
     */
    static final class TranslationOption {
        final String key;
        final String label;
        final String shortLabel;
        final String source;

        TranslationOption(String key, String label, String shortLabel, String source) {
            this.key = key;
            this.label = label;
            this.shortLabel = shortLabel;
            this.source = source;
        }
    }

    /**
     * One verse; translations maps a translation key to its text and keeps insertion order because
     * it is a LinkedHashMap.
     */
    static final class Verse {
        int surahId;
        int verseId;
        int globalId;
        String arabic;
        final Map<String, String> translations = new LinkedHashMap<>();

        /**
         * Returns the requested translation, or the "ru_kuliev_json" text when the key is absent
         * or only whitespace, or an empty string when that fallback is also absent. For example, a
         * verse with only "ru_kuliev_json" set answers translation("en_saheeh") with the Russian
         * text. The fallback value itself is not checked for blank content.
         */
        String translation(String key) {
            String value = translations.get(key);
            if (value == null || value.trim().isEmpty()) value = translations.get("ru_kuliev_json");
            return value == null ? "" : value;
        }
    }

    /**
     * One chapter with its verses in list order; totalVerses is the declared count and is not
     * compared with verses.size().
     */
    static final class Surah {
        int id;
        String name;
        String transliteration;
        String translation;
        String type;
        int totalVerses;
        final List<Verse> verses = new ArrayList<>();
    }

    static final class Audio {
        int id;
        int categoryId;
        int plays;
        int durationSeconds;
        long fileSize;
        boolean featured;
        boolean fresh;
        String title;
        String speaker;
        String topic;
        String description;
        String categoryName;
        String fileUrl;
        String fileType;
        String language;

        /**
         * Missing numeric keys give 0 and missing flags give false; a missing title becomes
         * "Аудио", file type "mp3" and language "ru", and other text fields become empty strings.
         */
        static Audio fromJson(JSONObject item) {
            Audio audio = new Audio();
            audio.id = item.optInt("id");
            audio.categoryId = item.optInt("category_id");
            audio.plays = item.optInt("plays");
            audio.durationSeconds = item.optInt("duration_seconds");
            audio.fileSize = item.optLong("file_size");
            audio.featured = item.optBoolean("is_featured");
            audio.fresh = item.optBoolean("is_new");
            audio.title = item.optString("title", "Аудио");
            audio.speaker = item.optString("speaker", "");
            audio.topic = item.optString("topic", "");
            audio.description = item.optString("description", "");
            audio.categoryName = item.optString("category_name", "");
            audio.fileUrl = item.optString("file_url", "");
            audio.fileType = item.optString("file_type", "mp3");
            audio.language = item.optString("language", "ru");
            return audio;
        }
    }

    static final class Collection {
        int id;
        int count;
        int sortOrder;
        boolean featured;
        String slug;
        String title;
        String description;
        String color;

        /**
         * Unlike the other types, featured defaults to true when "is_featured" is missing. A
         * missing title becomes "Подборка" and a missing colour "#1B5E20"; the count is read from
         * "books_count".
         */
        static Collection fromJson(JSONObject item) {
            Collection collection = new Collection();
            collection.id = item.optInt("id");
            collection.count = item.optInt("books_count");
            collection.sortOrder = item.optInt("sort_order");
            collection.featured = item.optBoolean("is_featured", true);
            collection.slug = item.optString("slug", "");
            collection.title = item.optString("title", "Подборка");
            collection.description = item.optString("description", "");
            collection.color = item.optString("color", "#1B5E20");
            return collection;
        }
    }

    static final class Category {
        int id;
        int count;
        int sortOrder;
        String name;
        String nameAr;
        String description;
        String icon;
        String color;

        /**
         * The count comes from "books_count"; a missing name becomes "Раздел" and a missing colour
         * "#1D6F42", while the other strings default to empty.
         */
        static Category fromJson(JSONObject item) {
            Category category = new Category();
            category.id = item.optInt("id");
            category.count = item.optInt("books_count");
            category.sortOrder = item.optInt("sort_order");
            category.name = item.optString("name", "Раздел");
            category.nameAr = item.optString("name_ar", "");
            category.description = item.optString("description", "");
            category.icon = item.optString("icon", "");
            category.color = item.optString("color", "#1D6F42");
            return category;
        }
    }

    static final class Book {
        int id;
        int categoryId;
        int pages;
        int year;
        int views;
        int reads;
        int saves;
        long fileSize;
        double rating;
        boolean fresh;
        boolean featured;
        String title;
        String titleAr;
        String author;
        String publisher;
        String description;
        String categoryName;
        String categoryNameAr;
        String fileUrl;
        String coverUrl;
        String fileType;
        String language;
        String isbn;
        String sourceTitle;
        String sourceUrl;
        String translator;
        String verifiedBy;
        String verificationStatus;
        String difficulty;
        String tags;
        String publishStatus;

        /**
         * A missing "rating" key makes org.json's optDouble return NaN rather than 0, so rating
         * comparisons or formatting must allow for NaN. Other missing numbers give 0 and missing
         * flags give false. String defaults are "Без названия" for the title, "pdf" for the file
         * type, "ru" for language, "unknown" for verification status, "beginner" for difficulty,
         * "published" for publish status, and empty for the rest. Tags stay a single unparsed
         * string.
         */
        static Book fromJson(JSONObject item) {
            Book book = new Book();
            book.id = item.optInt("id");
            book.categoryId = item.optInt("category_id");
            book.pages = item.optInt("pages");
            book.year = item.optInt("year");
            book.views = item.optInt("views");
            book.reads = item.optInt("reads");
            book.saves = item.optInt("saves");
            book.fileSize = item.optLong("file_size");
            book.rating = item.optDouble("rating");
            book.featured = item.optBoolean("is_featured");
            book.fresh = item.optBoolean("is_new");
            book.title = item.optString("title", "Без названия");
            book.titleAr = item.optString("title_ar", "");
            book.author = item.optString("author", "");
            book.publisher = item.optString("publisher", "");
            book.description = item.optString("description", "");
            book.categoryName = item.optString("category_name", "");
            book.categoryNameAr = item.optString("category_name_ar", "");
            book.coverUrl = item.optString("cover_url", "");
            book.fileUrl = item.optString("file_url", "");
            book.fileType = item.optString("file_type", "pdf");
            book.language = item.optString("language", "ru");
            book.isbn = item.optString("isbn", "");
            book.sourceTitle = item.optString("source_title", "");
            book.sourceUrl = item.optString("source_url", "");
            book.translator = item.optString("translator", "");
            book.verifiedBy = item.optString("verified_by", "");
            book.verificationStatus = item.optString("verification_status", "unknown");
            book.difficulty = item.optString("difficulty", "beginner");
            book.tags = item.optString("tags", "");
            book.publishStatus = item.optString("publish_status", "published");
            return book;
        }
    }
}
