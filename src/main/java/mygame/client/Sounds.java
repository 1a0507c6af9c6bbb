package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;
import java.util.Map;

/**
 * Music and sound effects.
 *
 * <p>Music plays one track at a time and cross-fades when it changes. Two
 * volumes are kept apart: music can be turned off without losing the sound
 * effects, and vice versa.
 */
public final class Sounds {

    private static final float FADE_SECONDS = 1.5f;

    private final Preferences prefs;

    private float musicVolume;
    private float soundVolume;

    private final Map<String, Sound> effects = new HashMap<>();

    private Music current;
    private Music previous;
    private String currentName;

    /** Cross-fade progress: 0 = fully old track, 1 = fully new one. */
    private float fade = 1f;

    Sounds() {
        // Volumes are stored as strings and default to 0.5 for music and 0.7 for effects.
        prefs = Gdx.app.getPreferences(MyWorldGame.SETTINGS);
        musicVolume = clamp(Float.parseFloat(prefs.getString("musicVolume", "0.5")));
        soundVolume = clamp(Float.parseFloat(prefs.getString("soundVolume", "0.7")));
    }

    // True when the backend provides audio at all.
    private static boolean audioAvailable() {
        return Gdx.audio != null;
    }

    // NaN falls back to 0.5; anything else is clamped to 0-1.
    private static float clamp(float value) {
        // Needed because Math.max and Math.min pass NaN through unchanged.
        return Float.isNaN(value) ? 0.5f : Math.max(0f, Math.min(1f, value));
    }

    /** 0-1. */
    public float musicVolume() {
        return musicVolume;
    }

    /** 0-1. */
    public float soundVolume() {
        return soundVolume;
    }

    public void setMusicVolume(float v) {
        musicVolume = clamp(v);
        applyMusicVolume();
        // Saved and flushed on every change, including each drag step.
        prefs.putString("musicVolume", String.valueOf(musicVolume));
        prefs.flush();
    }

    public void setSoundVolume(float v) {
        soundVolume = clamp(v);
        // Playing effects keep their volume; the new value applies from the next play call.
        prefs.putString("soundVolume", String.valueOf(soundVolume));
        prefs.flush();
    }

    // ------------------------------------------------------------------ music

    /** The track that should be playing right now. */
    public String currentMusic() {
        return currentName;
    }

    /** Switches to the given track, cross-fading. No-op if it is already playing. */
    public void music(String name) {
        if (name == null || name.equals(currentName)) return;
        // Set before the audio check, so currentMusic names the requested track even with no audio
        // or a failed load.
        currentName = name;

        if (!audioAvailable()) return;
        try {
            // At most two tracks exist at once. A track still fading out is dropped when a third
            // switch arrives.
            if (previous != null) previous.dispose();
            previous = current;
            current = Gdx.audio.newMusic(Touch.file("music/" + name + ".ogg"));
            current.setLooping(true);
            // The very first track starts at full volume with no fade-in.
            fade = (previous == null) ? 1f : 0f;
            applyMusicVolume();
            current.play();
        } catch (RuntimeException e) {
            current = null;    // a missing track must never stop the game
            Gdx.app.error("Sounds", "Can't play music " + name, e);
        }
    }

    /** Advances the cross-fade. Call from the render loop. */
    public void update(float delta) {
        if (fade >= 1f) return;
        fade = Math.min(1f, fade + delta / FADE_SECONDS);
        applyMusicVolume();
        if (fade >= 1f && previous != null) {
            previous.stop();
            previous.dispose();
            previous = null;
        }
    }

    private void applyMusicVolume() {
        // With music at 0.5 and fade 0.4, the new track plays at 0.2 and the old one at 0.3.
        if (current != null) current.setVolume(musicVolume * fade);
        if (previous != null) previous.setVolume(musicVolume * (1f - fade));
    }

    // ------------------------------------------------------------ sound effects

    /**
     * Plays a one-shot effect. Effects are cached after first use, and each
     * play gets a little random pitch variation.
     *
     * @param name   file in sounds/, without the .ogg
     * @param volume 0-1, scales with the overall sound volume
     */
    public void play(String name, float volume) {
        float v = soundVolume * volume;
        // Nearly silent plays are skipped before any file is loaded.
        if (v <= 0.001f || !audioAvailable()) return;
        try {
            Sound sound = effects.get(name);
            if (sound == null) {
                sound = Gdx.audio.newSound(Touch.file("sounds/" + name + ".ogg"));
                // Only cached after a successful load, since newSound throws before put.
                effects.put(name, sound);
            }
            // Pitch falls between 0.94 and 1.06, with the pan centred.
            sound.play(v, 0.94f + (float) Math.random() * 0.12f, 0f);
        } catch (RuntimeException e) {
            Gdx.app.error("Sounds", "Can't play sound " + name, e);
        }
    }

    public void dispose() {
        if (current != null) current.dispose();
        if (previous != null) previous.dispose();
        for (Sound sound : effects.values()) sound.dispose();
        effects.clear();
        previous = null;
        current = null;
        currentName = null;
    }
}
