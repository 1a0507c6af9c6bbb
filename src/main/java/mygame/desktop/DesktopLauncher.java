/*
 * Launches the game in a desktop window, sizing and placing it from an optional system property,
 * then capping the frame rate and, once the window exists, focusing it and handing the game a live
 * supplier of its bounds.
 */
package mygame.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;

import mygame.client.MyWorldGame;

public final class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(MyWorldGame.TITLE);
        // optional "x,y,width,height" in the myworld.window property overrides the default size
        config.setWindowedMode(960, 720);
        // A spec without exactly four comma-separated parts, including an unset property, keeps
        // the 960x720 default.
        String[] spec = System.getProperty("myworld.window", "").split(",");
        if (spec.length == 4) {
            try {
                // Width and height are floored at 640 and 480, so "10,20,300,900" gives a 640x900
                // window at 10,20.
                config.setWindowedMode(Math.max(640, Integer.parseInt(spec[2])),
                                      Math.max(480, Integer.parseInt(spec[3])));
                // A non-numeric x or y still leaves the new size in place, with the default
                // position.
                config.setWindowPosition(Integer.parseInt(spec[0]), Integer.parseInt(spec[1]));
            } catch (NumberFormatException ignored) { }
        }
        config.useVsync(true);
        config.setForegroundFPS(60);
        // ask for focus once the window exists and expose its bounds to the game
        config.setWindowListener(new Lwjgl3WindowAdapter() {
            @Override
            public void created(Lwjgl3Window window) {
                window.focusWindow();
                // Each call reads the current position and size, so the game sees moves and
                // resizes.
                MyWorldGame.windowBounds = () -> new int[] {
                    window.getPositionX(), window.getPositionY(),
                    Gdx.graphics.getWidth(), Gdx.graphics.getHeight()
                };
            }
        });
        new Lwjgl3Application(new MyWorldGame(), config);
    }
}
