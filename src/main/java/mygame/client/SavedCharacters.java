/*
 * Keeps recently used characters as one string in the login preferences. Each is stored as
 * name|class|level, joined by ';', newest first and capped at twelve. load parses the string, and
 * remember and forget rewrite it whole. Passwords sit beside it under lower-cased per-name keys,
 * so lookups ignore case just as name matching does, along with a remember-me flag.
 */
package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import mygame.shared.PlayerClass;

/**
 * Characters this device has logged into, with optionally saved passwords,
 * persisted locally through libGDX Preferences.
 */
final class SavedCharacters {

    static final class Entry {
        final String name;
        final PlayerClass cls;
        final int level;

        Entry(String name, PlayerClass cls, int level) {
            this.name = name;
            this.cls = cls;
            this.level = level;
        }
    }

    private static Preferences prefs() {
        return Gdx.app.getPreferences("myworld-login");
    }

    static List<Entry> load() {
        List<Entry> out = new ArrayList<>();
        String raw = prefs().getString("characters", "");
        // An empty store splits into a single blank part, which the blank check skips, giving an
        // empty list.
        for (String part : raw.split(";")) {
            String[] f = part.split("\\|");
            if (f.length < 1 || f[0].isBlank()) continue;
            int level = 1;
            try {
                // Missing or non-numeric levels stay 1. For example, "Ann|c|7;Bo" gives Ann at
                // level 7 and Bo at level 1, with null passed to parse as Bo's class.
                level = f.length > 2 ? Integer.parseInt(f[2]) : 1;
            } catch (NumberFormatException ignored) {}
            out.add(new Entry(f[0], PlayerClass.parse(f.length > 1 ? f[1] : null), level));
        }
        return out;
    }

    /** Remember (or move to the front) a character that just logged in. */
    static void remember(String name, PlayerClass cls, int level) {
        List<Entry> list = load();
        // Names match ignoring case, so logging in as "ann" replaces "Ann" instead of adding a
        // second entry.
        list.removeIf(e -> e.name.equalsIgnoreCase(name));
        // The character goes to the front. save keeps only the first twelve, so the oldest falls
        // off.
        list.add(0, new Entry(name, cls, level));
        save(list);
    }

    static void forget(String name) {
        List<Entry> list = load();
        list.removeIf(e -> e.name.equalsIgnoreCase(name));
        save(list);
        forgetPassword(name);
    }

    // Saved passwords are kept base64-encoded: that only obscures them, it is not encryption.

    private static String pwKey(String name) {
        return "pw." + name.toLowerCase();
    }

    static String password(String name) {
        String enc = prefs().getString(pwKey(name), "");
        // An empty value means none is stored, which is also how forgetPassword clears one.
        if (enc.isEmpty()) return null;
        try {
            return new String(Base64.getDecoder().decode(enc), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not valid base64 reads as no password.
            return null;
        }
    }

    static void rememberPassword(String name, String password) {
        prefs().putString(pwKey(name),
                Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
        prefs().flush();
    }

    static void forgetPassword(String name) {
        // When nothing is stored, there is nothing to write or flush.
        if (prefs().getString(pwKey(name), "").isEmpty()) return;
        prefs().putString(pwKey(name), "");
        prefs().flush();
    }

    static boolean rememberMe() {
        return "1".equals(prefs().getString("rememberMe", "0"));
    }

    static void setRememberMe(boolean on) {
        prefs().putString("rememberMe", on ? "1" : "0");
        prefs().flush();
    }

    private static void save(List<Entry> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size() && i < 12; i++) { // most-recent dozen, no more
            Entry e = list.get(i);
            if (sb.length() > 0) sb.append(';');
            // Needs a non-null cls, since its name() is written. The level is written in decimal
            // so that load can parse it back.
            sb.append(e.name).append('|').append(e.cls.name()).append('|').append(e.level);
        }
        prefs().putString("characters", sb.toString());
        prefs().flush();
    }
}
