/*
 * Decides on each call whether the client uses the touch layout, from a system property or the
 * platform type, and derives from that a whole-interface scale and the file source for bundled
 * files.
 */
package mygame.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/**
 * The one decision about the shape of the app: touch layout or desktop layout.
 * The switch is {@code -Dmyworld.touch=true} on a desktop launch, otherwise the
 * platform itself (Android and iOS). Off means the desktop build is untouched.
 */
final class Touch {

    private Touch() {
    }

    /** Is the on-screen touch chrome in charge? */
    static boolean on() {
        // Boolean.getBoolean reads a system property and is true only for the text "true" in any
        // case, so a desktop run can force touch mode.
        if (Boolean.getBoolean("myworld.touch")) {
            return true;
        }
        if (Gdx.app == null) {          // no application (e.g. headless tests): desktop path
            return false;
        }
        Application.ApplicationType t = Gdx.app.getType();
        return t == Application.ApplicationType.Android || t == Application.ApplicationType.iOS;
    }

    /**
     * The whole-interface multiplier for this viewport size. Desktop is exactly 1.
     * In portrait the width is the budget (960 px per unit, between 0.5 and 3);
     * in landscape the tighter of a 720 px height and a 1280 px width budget
     * decides, kept between 1 and 3.
     */
    static float uiScale(int width, int height) {
        // Without touch the interface keeps its native scale.
        if (!on()) {
            return 1f;
        }
        if (height > width) { // portrait: width is the budget
            // For example, a 1080x2400 portrait screen gives 1080/960 = 1.125, and any width under
            // 480 stops at 0.5.
            return Math.max(0.5f, Math.min(3f, width / 960f));
        }
        // Landscape: budget whichever dimension binds first.
        float s = Math.min(height / 720f, width / 1280f);
        // For example, 2400x1080 gives min(1.5, 1.875) = 1.5, while 800x480 computes 0.625 but is
        // raised to 1, so landscape touch never shrinks the interface.
        return Math.max(1f, Math.min(3f, s));
    }

    /**
     * Where bundled files live on this platform. Desktop keeps them on the
     * classpath; Android reads them from the bundled {@code assets/} tree.
     */
    static FileHandle file(String path) {
        // With no application, this takes the classpath branch, as desktop does.
        if (Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android) {
            return Gdx.files.internal(path);
        }
        return Gdx.files.classpath(path);
    }
}
