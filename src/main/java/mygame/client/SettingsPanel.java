/*
 * Draws the settings window each frame and handles its input. The window is either a volume page
 * or, from there, a key-bindings page. Each draw call records every clickable rectangle as x, y,
 * width, height in a float[4], and the input methods hit-test presses against those rectangles, so
 * a press only reaches what the last draw placed. Slider presses and drags write straight into the
 * game's Sounds volumes. Key captures go through Keybinds, driven by the open, keysPage, waiting
 * and dragging fields that draw and the input methods share.
 */
package mygame.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.Arrays;

/**
 * The settings window: music and master-volume sliders (applied and saved live)
 * and, when touch input is off, a key-bindings page. With touch input on, a
 * screen-orientation button takes the key-bindings button's place.
 */
final class SettingsPanel {

    /**
     * Supplies the batch, font, white texture, sounds and key bindings that every draw and input
     * path uses.
     */
    private final MyWorldGame game;
    /**
     * Reused to measure text widths; both text() and the key-chip sizing in drawKeys overwrite it,
     * so a width must be read right after setText.
     */
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * Set from outside; while false, every input method returns false and draw does nothing.
     */
    boolean open;

    /**
     * Whichever page was drawn last stores its bounds here, so touchDown can treat presses outside
     * it as closing clicks.
     */
    private final float[] panel = new float[4];
    private final float[] done = new float[4];
    private final float[] keysButton = new float[4];
    private final float[] resetButton = new float[4];
    private final float[] screenButton = new float[4];

    /**
     * Chooses which page draw shows and which branch touchDown follows.
     */
    private boolean keysPage;

    /**
     * The action waiting for a new key; while non-null, keyDown consumes every key.
     */
    private Keybinds.Action waiting;
    /**
     * A one-line message under the key rows, cleared on most key-page actions.
     */
    private String keysNote;

    /** One rect per clickable binding row on the keys page. */
    private final float[][] keyRows = new float[Keybinds.actions().length][4];

    /** The two sliders, in draw order: music, sound/effects. */
    private final float[][] tracks = new float[2][4];
    /**
     * Index into tracks of the slider being dragged, or -1; touchDragged and touchUp only act when
     * it is 0 or above.
     */
    private int dragging = -1;

    SettingsPanel(MyWorldGame game) {
        this.game = game;
    }

    /** Draws the panel (and its backdrop) on top of the screen. */
    void draw(float W, float H, float mouseX, float mouseY) {
        if (!open) return;

        if (keysPage) { drawKeys(W, H, mouseX, mouseY); return; }

        // Fixed size centred on screen, e.g. W=1280, H=720 gives x=410, y=195.
        float w = 460;
        float h = 330;
        float x = (W - w) / 2f;
        float y = (H - h) / 2f;
        panel[0] = x; panel[1] = y; panel[2] = w; panel[3] = h;

        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, 0, 0, W, H);
        game.batch.setColor(0.06f, 0.06f, 0.10f, 0.97f);
        game.batch.draw(game.white, x, y, w, h);
        outline(x, y, w, h, new Color(0.70f, 0.55f, 0.25f, 1), 2);

        game.font.getData().setScale(1.5f);
        text("Settings", x + w / 2, y + h - 18, Color.GOLD, true);
        game.font.getData().setScale(1f);

        slider(0, "Music", "Background music on every island",
                game.sounds.musicVolume(), x + 24, y + h - 92, w - 48, mouseX, mouseY);
        // Master volume: one setting drives every sound effect.
        slider(1, "Master volume", "Sound effects: hits, skills, creatures, coins, loot",
                game.sounds.soundVolume(), x + 24, y + h - 172, w - 48, mouseX, mouseY);

        // Cleared every frame so a button not drawn now cannot be hit, since inside() rejects
        // zero-width rects.
        Arrays.fill(resetButton, 0f);
        Arrays.fill(screenButton, 0f);
        Arrays.fill(keysButton, 0f);
        if (Touch.on()) {
            String mode = MyWorldGame.screenMode();
            // Any mode other than portrait or landscape is shown as following the phone's
            // rotation.
            String label = mode.equals("portrait") ? "Portrait"
                    : mode.equals("landscape") ? "Landscape" : "Turns with the phone";
            button(screenButton, "Screen: " + label + "   (tap to change)",
                    x + 24, y + 70, w - 48, 38, new Color(0.20f, 0.22f, 0.36f, 1), mouseX, mouseY);
        } else {
            button(keysButton, "Key bindings", x + 24, y + 70, w - 48, 38,
                    new Color(0.20f, 0.22f, 0.36f, 1), mouseX, mouseY);
        }
        doneButton(x, y, w, mouseX, mouseY);
    }

    /**
     * Shared by both pages; touchDown returns to the main page when it is pressed on the keys page
     * and closes the panel when it is pressed on the main page.
     */
    private void doneButton(float x, float y, float w, float mouseX, float mouseY) {
        float bw = 120, bh = 34;
        // Centred along the bottom edge, e.g. w=460 puts the button at x+170.
        float bx = x + (w - bw) / 2, by = y + 16;
        done[0] = bx; done[1] = by; done[2] = bw; done[3] = bh;
        boolean over = inside(done, mouseX, mouseY);
        game.batch.setColor(over ? new Color(0.36f, 0.66f, 0.36f, 1) : new Color(0.26f, 0.52f, 0.28f, 1));
        game.batch.draw(game.white, bx, by, bw, bh);
        outline(bx, by, bw, bh, new Color(0.08f, 0.15f, 0.08f, 1), 2);
        game.font.getData().setScale(1.15f);
        text(keysPage ? "Back" : "Done", bx + bw / 2, by + 24, Color.WHITE, true);
        game.font.getData().setScale(1f);
        game.batch.setColor(Color.WHITE);
    }

    private void button(float[] rect, String label, float x, float y, float w, float h,
                        Color color, float mouseX, float mouseY) {
        rect[0] = x; rect[1] = y; rect[2] = w; rect[3] = h;
        boolean over = inside(rect, mouseX, mouseY);
        // Brightens a copy so the caller's Color is left unchanged for the next frame.
        game.batch.setColor(over ? color.cpy().mul(1.35f, 1.35f, 1.35f, 1) : color);
        game.batch.draw(game.white, x, y, w, h);
        outline(x, y, w, h, over ? new Color(1, 0.8f, 0.35f, 1) : new Color(0.35f, 0.35f, 0.5f, 1), 2);
        game.font.getData().setScale(1.1f);
        text(label, x + w / 2, y + h / 2 + 8, Color.WHITE, true);
        game.font.getData().setScale(1f);
    }

    // -------------------------------------------------------------- key bindings

    private void drawKeys(float W, float H, float mouseX, float mouseY) {
        Keybinds kb = game.keys;
        Keybinds.Action[] acts = Keybinds.actions();
        // Ceiling of half, so the first column holds the extra row: 11 actions give 6 rows and 5.
        int perCol = (acts.length + 1) / 2;

        // Leaves 150 px for title, hint, note and buttons and clamps rows to 22..30 px, e.g. H=720
        // with 6 rows gives 88 which caps at 30.
        float rowH = Math.max(22, Math.min(30, (H - 40 - 150) / perCol));
        float w = Math.min(680, W - 20), h = perCol * rowH + 150;
        float x = (W - w) / 2f, y = (H - h) / 2f;
        panel[0] = x; panel[1] = y; panel[2] = w; panel[3] = h;

        game.batch.setColor(0f, 0f, 0f, 0.5f);
        game.batch.draw(game.white, 0, 0, W, H);
        game.batch.setColor(0.06f, 0.06f, 0.10f, 0.97f);
        game.batch.draw(game.white, x, y, w, h);
        outline(x, y, w, h, new Color(0.70f, 0.55f, 0.25f, 1), 2);

        game.font.getData().setScale(1.5f);
        text("Key bindings", x + w / 2, y + h - 16, Color.GOLD, true);
        game.font.getData().setScale(0.8f);
        text(waiting != null
                        ? "Press the key for \"" + waiting.label + "\"   (Esc: cancel)"
                        : "Click an action, then press the key you want for it. Arrow keys, Enter and Esc always work too.",
                x + w / 2, y + h - 48, waiting != null ? new Color(1, 0.85f, 0.35f, 1) : new Color(0.70f, 0.72f, 0.82f, 1), true);
        game.font.getData().setScale(1f);

        // Two columns sharing the width after 24 px side margins and a 16 px gap; w=680 gives 308
        // each.
        float colW = (w - 48 - 16) / 2;
        float top = y + h - 66;
        for (int i = 0; i < acts.length; i++) {
            Keybinds.Action action = acts[i];
            // Fills column by column: index perCol starts the second column at row 0.
            int col = i / perCol, row = i % perCol;
            float rx = x + 24 + col * (colW + 16);
            // Rows step downward from top because y grows upward.
            float ry = top - (row + 1) * rowH;
            float[] rect = keyRows[i];
            // Inset one pixel top and bottom so neighbouring rows show a gap; the same rect is the
            // click target.
            rect[0] = rx; rect[1] = ry + 1; rect[2] = colW; rect[3] = rowH - 2;

            boolean over = inside(rect, mouseX, mouseY);
            boolean wait = waiting == action;
            game.batch.setColor(wait ? new Color(0.45f, 0.33f, 0.10f, 1)
                    : over ? new Color(0.20f, 0.20f, 0.30f, 1)
                    : (row % 2 == 0 ? new Color(0.10f, 0.10f, 0.15f, 1) : new Color(0.08f, 0.08f, 0.12f, 1)));
            game.batch.draw(game.white, rect[0], rect[1], rect[2], rect[3]);

            float ty = ry + rowH / 2 + 7;
            game.font.getData().setScale(0.95f);
            text(action.label, rx + 10, ty, Color.WHITE, false);

            // The chip is sized to the measured name plus 16 px padding, never narrower than 34.
            String k = wait ? "..." : kb.name(action);
            layout.setText(game.font, k);
            float kw = Math.max(34, layout.width + 16);
            float kx = rx + colW - 8 - kw;
            game.batch.setColor(wait ? new Color(1, 0.8f, 0.3f, 1) : new Color(0.22f, 0.22f, 0.32f, 1));
            game.batch.draw(game.white, kx, ry + 4, kw, rowH - 8);
            outline(kx, ry + 4, kw, rowH - 8, new Color(0.45f, 0.45f, 0.6f, 1), 1);
            text(k, kx + kw / 2, ty, wait ? new Color(0.10f, 0.07f, 0.02f, 1)
                    : action.defaultKey == kb.key(action) ? Color.GOLD : new Color(0.5f, 1f, 0.6f, 1), true);
            game.font.getData().setScale(1f);
        }

        if (keysNote != null) {
            game.font.getData().setScale(0.85f);
            text(keysNote, x + w / 2, y + 76, new Color(1, 0.6f, 0.45f, 1), true);
            game.font.getData().setScale(1f);
        }

        button(resetButton, "Reset to defaults", x + 24, y + 16, 190, 34,
                new Color(0.40f, 0.18f, 0.15f, 1), mouseX, mouseY);
        doneButton(x, y, w, mouseX, mouseY);
        game.batch.setColor(Color.WHITE);
    }

    // ------------------------------------------------------------------ input

    /** @return true if the key was consumed (capturing a new binding, or leaving the keys page). */
    boolean keyDown(int keycode) {
        // A closed panel lets keys through to the game.
        if (!open) return false;
        if (waiting != null) {
            if (keycode == Input.Keys.ESCAPE) {
                waiting = null;
                keysNote = null;
            } else if (Keybinds.reserved(keycode)) {
                keysNote = "Arrow keys, Enter, Esc and Backspace are kept for walking, chat and closing windows.";
            } else {
                // Looked up before set, while the key still belongs to its old action; the note
                // then reports whatever key Keybinds gives that action afterwards.
                Keybinds.Action other = game.keys.actionFor(keycode);
                game.keys.set(waiting, keycode);
                // No note when the key was unused or already bound to the same action.
                keysNote = other != null && other != waiting
                        ? "\"" + other.label + "\" moved to " + game.keys.name(other) + "." : null;
                waiting = null;
            }
            return true;
        }
        // On the main page Esc is not consumed, so the caller decides what it does.
        if (keysPage && keycode == Input.Keys.ESCAPE) {
            keysPage = false;
            keysNote = null;
            return true;
        }
        return false;
    }

    /** True while the panel is waiting for a key to bind. */
    boolean capturing() {
        // Lets callers suppress their own key handling while a binding is being captured.
        return open && waiting != null;
    }

    private void slider(int i, String label, String caption, float value,
                        float x, float y, float w, float mouseX, float mouseY) {
        // Two lines: the name big, what it controls below it small, the percentage
        // at the right.
        game.font.getData().setScale(1.15f);
        text(label, x, y + 46, Color.WHITE, false);
        game.font.getData().setScale(0.8f);
        text(caption, x, y + 24, new Color(0.70f, 0.72f, 0.82f, 1), false);
        // At or below 0.001 the value reads "Off"; 0.456 reads "46%".
        String pct = value <= 0.001f ? "Off" : Math.round(value * 100) + "%";
        game.font.getData().setScale(1.15f);
        text(pct, x + w, y + 46, value <= 0.001f ? new Color(1, 0.55f, 0.45f, 1) : Color.GOLD, false, true);
        game.font.getData().setScale(1f);

        float th = 10, ty = y - 4;
        float[] rect = tracks[i];
        // The hit area reaches 8 px above and below the 10 px track, 26 px in all.
        rect[0] = x; rect[1] = ty - 8; rect[2] = w; rect[3] = th + 16;   // a generous grab area

        // Stays highlighted while dragging even after the pointer leaves the track.
        boolean hover = inside(rect, mouseX, mouseY) || dragging == i;
        game.batch.setColor(0.16f, 0.16f, 0.24f, 1);
        game.batch.draw(game.white, x, ty, w, th);
        game.batch.setColor(i == 0 ? new Color(0.4f, 0.7f, 1f, 1) : new Color(1f, 0.75f, 0.3f, 1));
        game.batch.draw(game.white, x, ty, w * value, th);
        outline(x, ty, w, th, new Color(0.35f, 0.35f, 0.5f, 1), 1);

        // The knob's centre sits at the value's position along the track.
        float kx = x + w * value;
        float ks = hover ? 22 : 18;
        game.batch.setColor(Color.WHITE);
        game.batch.draw(game.white, kx - ks / 2, ty + th / 2 - ks / 2, ks, ks);
        outline(kx - ks / 2, ty + th / 2 - ks / 2, ks, ks, new Color(0.2f, 0.2f, 0.3f, 1), 2);
        game.batch.setColor(Color.WHITE);
    }

    /** @return true if the panel consumed the press. */
    boolean touchDown(float x, float y) {
        if (!open) return false;
        if (keysPage) {
            // On this page Done only returns to the volume page and abandons any pending capture.
            if (inside(done, x, y)) { keysPage = false; waiting = null; keysNote = null; return true; }
            if (inside(resetButton, x, y)) {
                game.keys.resetAll();
                waiting = null;
                keysNote = "Every key is back to its default.";
                return true;
            }
            Keybinds.Action[] acts = Keybinds.actions();
            for (int i = 0; i < acts.length; i++) {
                if (inside(keyRows[i], x, y)) {
                    // Clicking the row already waiting cancels the capture; another row switches
                    // to it.
                    waiting = waiting == acts[i] ? null : acts[i];
                    keysNote = null;
                    return true;
                }
            }
            // A click outside closes the whole panel; any click inside is consumed even if it hits
            // nothing.
            if (!inside(panel, x, y)) { keysPage = false; waiting = null; open = false; }
            return true;
        }
        // Only non-zero when touch input is on, because draw zeroes it otherwise.
        if (inside(screenButton, x, y)) {
            MyWorldGame.nextScreenMode();
            return true;
        }
        if (inside(keysButton, x, y)) {
            keysPage = true;
            keysNote = null;
            return true;
        }
        // Closing also ends any drag so touchUp won't act on a stale index.
        if (inside(done, x, y) || !inside(panel, x, y)) {
            open = false;
            dragging = -1;
            return true;
        }
        // A press on a track both starts the drag and jumps the value to the press point.
        for (int i = 0; i < tracks.length; i++) {
            if (inside(tracks[i], x, y)) {
                dragging = i;
                set(i, x);
                return true;
            }
        }
        // Presses on empty panel space are still consumed so they don't reach the game underneath.
        return true;
    }

    /** @return true if the panel consumed the drag. */
    boolean touchDragged(float x, float y) {
        if (!open || dragging < 0) return false;
        set(dragging, x);
        return true;
    }

    /** Returns true if a drag was in progress and has ended. */
    boolean touchUp() {
        if (!open || dragging < 0) return false;
        // Releasing the master slider plays a coin effect at full request volume, scaled by the
        // new setting.
        if (dragging == 1) game.sounds.play("coins", 1f);    // a taste of the new master volume
        dragging = -1;
        return true;
    }

    /**
     * Maps x to a 0..1 fraction of the track: with track x=434 and width 412, x=640 gives 0.5. The
     * width is positive here because dragging only becomes non-negative after inside() matched a
     * drawn track.
     */
    private void set(int i, float x) {
        float value = (x - tracks[i][0]) / tracks[i][2];
        value = Math.max(0f, Math.min(1f, value));
        // Values within 2% of either end snap to it, so the slider can reach exact silence and
        // full.
        if (value < 0.02f) value = 0f;          // snap to silence
        if (value > 0.98f) value = 1f;          // and to full
        if (i == 0) game.sounds.setMusicVolume(value);
        else game.sounds.setSoundVolume(value);
    }

    // ---------------------------------------------------------------- drawing

    private void outline(float x, float y, float w, float h, Color color, float thickness) {
        // Four strips drawn inside the rect's bounds, so the outline never grows the drawn area.
        game.batch.setColor(color);
        game.batch.draw(game.white, x, y, w, thickness);
        game.batch.draw(game.white, x, y + h - thickness, w, thickness);
        game.batch.draw(game.white, x, y, thickness, h);
        game.batch.draw(game.white, x + w - thickness, y, thickness, h);
        game.batch.setColor(Color.WHITE);
    }

    private void text(String s, float x, float y, Color c, boolean center) {
        text(s, x, y, c, center, false);
    }

    private void text(String s, float x, float y, Color c, boolean center, boolean right) {
        layout.setText(game.font, s);
        game.font.setColor(c);
        // Centre wins over right; otherwise x is the left edge.
        float dx = center ? x - layout.width / 2 : (right ? x - layout.width : x);
        game.font.draw(game.batch, s, dx, y);
        game.font.setColor(Color.WHITE);
    }

    private static boolean inside(float[] rect, float x, float y) {
        // Half-open on the right and top, so adjacent rects never both claim a shared edge; zero
        // width never matches.
        return rect[2] > 0 && x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
    }
}
