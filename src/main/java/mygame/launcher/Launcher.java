/*
 * Updates and starts the game: main reads the flags, puts any staged update in place, then either
 * starts an installed game at once in quick mode or opens a small status window and runs the
 * update check. run fetches the server's version file and compares it with the local version file.
 * It downloads only when the versions differ or the jar is absent. Any failure falls back to the
 * installed jar, or exits if there is none. Status text always goes to standard output, and also
 * to the Swing window when one was built. Every successful path ends in launchGame, which starts a
 * new JVM and exits this one.
 */
package mygame.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The My World launcher. Checks the update server, downloads a newer game when one is
 * available, then starts the game.
 *
 * It looks for a tiny file on the server ({@code version.txt}) describing the newest game:
 *
 *   version=0.2.0
 *   sha256=ABCDEF...
 *   size=15400000
 *
 * If that file - or the network - is not there, the launcher starts the copy it has.
 */
public final class Launcher {

    /** Where the game lives on the web. The host can be changed by
     *  passing -Dmyworld.updates=https://... to the launcher. */
    static final String BASE = System.getProperty("myworld.updates", "https://203.0.113.1/");

    private final Path home;        // the folder the launcher jar lives in
    private final Path gameDir;     // where the game jar is kept
    private final Path gameJar;
    /**
     * Properties file naming the installed version; after each download it is rewritten from the
     * server's version file.
     */
    private final Path localVersion;

    /**
     * Stays null when headless or in quick mode; setStatus and fail check it before touching
     * Swing, and status and bar are only built together with it.
     */
    private JFrame frame;
    private JLabel status;
    private JProgressBar bar;

    // From the command line: --quick starts an already installed game without showing this window.
    private boolean quick;
    // From the command line: --autologin=... is forwarded to the game's JVM as -Dmyworld.autologin.
    private String autologin;
    // From the command line: --window=... is forwarded to the game's JVM as -Dmyworld.window.
    private String window;

    /**
     * Only derives paths from home; nothing is created on disk until run creates gameDir.
     */
    private Launcher(Path home) {
        this.home = home;
        this.gameDir = home.resolve("game");
        this.gameJar = gameDir.resolve("MyWorld.jar");
        this.localVersion = gameDir.resolve("version.txt");
    }

    public static void main(String[] args) throws Exception {
        // Find the folder this launcher itself is running from.
        Path home = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Launcher launcher = new Launcher(home);
        // Unknown arguments are ignored and a repeated option keeps its last value; an empty value
        // after = is kept as an empty string, not null, so it is still forwarded.
        for (String a : args) {
            if (a.equals("--quick")) launcher.quick = true;
            else if (a.startsWith("--autologin=")) launcher.autologin = a.substring("--autologin=".length());
            else if (a.startsWith("--window=")) launcher.window = a.substring("--window=".length());
        }
        // Put in place an update that was staged beside the game jar.
        launcher.installPending();
        // With --quick and a game already on disk there is nothing to check or show.
        if (launcher.quick && Files.exists(launcher.gameJar)) {
            // Quick mode skips both the window and the update check; if the jar is missing it
            // falls through to the normal path, which can download it.
            launcher.launchGame();
            return;
        }
        // The window is built before run so the first setStatus already reaches the screen.
        launcher.showWindow();
        launcher.run();
    }

    /**
     * Moves a staged {@code MyWorld.jar.new} and {@code version.new} pair over the installed jar
     * and version file. Retries for a while in case the files are still locked.
     */
    private void installPending() {
        Path newJar = gameDir.resolve("MyWorld.jar.new");
        Path newVer = gameDir.resolve("version.new");
        // Both staged files must exist; a lone jar or a lone version file is left untouched.
        if (!Files.exists(newJar) || !Files.exists(newVer)) return;

        // Up to 20 attempts 250 ms apart, about five seconds in all; after the last failure it
        // returns silently and the staged files wait for the next start.
        int attempt = 0;
        while (attempt < 20) {
            try {
                // A retry after the jar went in moves only the version file.
                if (Files.exists(newJar)) Files.move(newJar, gameJar, StandardCopyOption.REPLACE_EXISTING);
                // The version file moves only after the jar move succeeded, so it never names a
                // jar that was not put in place.
                Files.move(newVer, localVersion, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                sleep(250);
                attempt++;
            }
        }
    }

    private void run() {
        try {
            // Creating the folder first lets a first install write its part file there.
            Files.createDirectories(gameDir);
            setStatus("Checking for updates...", -1);
            Properties remote = fetchRemoteVersion();
            Properties local = read(localVersion);

            String remoteVersion = remote.getProperty("version", "");
            // A missing local version file reads as empty, so getProperty gives null and a
            // download is forced. Example: remote 0.2.0 and local 0.1.0 downloads; both 0.2.0 with
            // the jar present only reports up to date.
            if (Files.exists(gameJar) && remoteVersion.equals(local.getProperty("version"))) {
                setStatus("Your game is up to date.", 100);
            } else {
                download(remote);
            }
        } catch (Exception e) {
            // With no installed jar there is nothing to fall back to, so fail reports and exits
            // with status 1.
            if (!Files.exists(gameJar)) {
                fail("Couldn't download the game:\n" + e.getMessage()
                        + "\n\nCheck your internet connection and try again.");
                return;
            }
            // Only these two exception types count as offline; an error status, a bad hash or a
            // bad version file gets the general message.
            boolean offline = e instanceof ConnectException || e instanceof HttpTimeoutException;
            setStatus(offline ? "Can't reach the update server. Starting the version you have..."
                              : "Couldn't update right now. Starting the version you have...", 100);
            // Pauses so the player can read the message before the game starts.
            sleep(1500);
        }
        launchGame();
    }

    /** Downloads version.txt from the server and remembers what it says. */
    private Properties fetchRemoteVersion() throws IOException, InterruptedException {
        // Six seconds to connect and ten for the whole request; a timeout surfaces as
        // HttpTimeoutException, which run treats as offline.
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + "version.txt"))
                .timeout(Duration.ofSeconds(10)).header("Cache-Control", "no-cache").build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, redirects aside, counts as failure.
        if (res.statusCode() != 200) throw new IOException("Server answered " + res.statusCode());
        Properties props = new Properties();
        props.load(new StringReader(res.body()));
        // size is optional here; download treats a missing size as 0.
        if (props.getProperty("version") == null || props.getProperty("sha256") == null) {
            throw new IOException("Bad version file");
        }
        return props;
    }

    /** Downloads MyWorld.jar, checks it came through perfectly, and installs it. */
    private void download(Properties remote) throws Exception {
        // A size of 0 turns off progress figures; a non-numeric size throws NumberFormatException,
        // which run handles like any other update failure.
        long size = Long.parseLong(remote.getProperty("size", "0"));
        setStatus("Downloading the new version...", 0);

        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + "MyWorld.jar"))
                .timeout(Duration.ofMinutes(10)).build();
        HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) throw new IOException("Server answered " + res.statusCode());

        // Writing to a part file keeps the installed jar intact until the hash has been checked.
        Path part = gameDir.resolve("MyWorld.jar.part");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long done = 0;
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[1 << 16];
            // Hashing each chunk as it is written avoids reading the file back afterwards.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                done += n;
                // Example: with size 15400000 and 7700000 bytes done, this shows 7.3 / 14.7 MB at
                // 50 percent; done * 100 stays a long until the final cast.
                if (size > 0) setStatus(String.format("Downloading the new version... %.1f / %.1f MB",
                        done / 1048576.0, size / 1048576.0), (int) (done * 100 / size));
            }
        }
        // Make sure the file wasn't corrupted or swapped on the way.
        String got = HexFormat.of().formatHex(sha.digest());
        // The comparison ignores case, so the server may give the hex digest in either case.
        if (!got.equalsIgnoreCase(remote.getProperty("sha256"))) {
            Files.deleteIfExists(part);
            throw new IOException("The download was damaged. Please try again.");
        }
        // The jar goes in before the version file is written, so a stop between the two leaves a
        // version mismatch and the next start downloads again.
        Files.move(part, gameJar, StandardCopyOption.REPLACE_EXISTING);
        try (Writer w = Files.newBufferedWriter(localVersion, StandardCharsets.UTF_8)) {
            // Stores every remote key, so the local file holds the sha256 and size as well as the
            // version.
            remote.store(w, "Installed My World version");
        }
        setStatus("Updated! Starting...", 100);
    }

    /** Launches MyWorld.jar with the same Java that launched us, then closes. */
    private void launchGame() {
        try {
            // On Windows javaw starts the game without a console window.
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            Path javaExe = Path.of(System.getProperty("java.home"), "bin", windows ? "javaw.exe" : "java");
            var builder = new ProcessBuilder(javaExe.toString(), "-jar", gameJar.toString());
            // Only added on macOS.
            if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
                // Each option is inserted at index 1, after the executable and before -jar, so
                // later inserts land first: with all three the order is window, autologin, then
                // -XstartOnFirstThread.
                builder.command().add(1, "-XstartOnFirstThread");
            }
            if (autologin != null) {
                builder.command().add(1, "-Dmyworld.autologin=" + autologin);
            }
            if (window != null) {
                builder.command().add(1, "-Dmyworld.window=" + window);
            }
            // The game's working directory is the launcher's folder, not gameDir.
            builder.directory(home.toFile());
            builder.start();
            // The game process is never waited on; after a short pause this JVM exits with status
            // 0 whatever the game does.
            sleep(800);
            System.exit(0);
        } catch (IOException e) {
            fail("Couldn't start the game:\n" + e.getMessage());
        }
    }

    // --- The little window the player sees ---

    private void showWindow() {
        if (GraphicsEnvironment.isHeadless()) return; // console mode: fall back to System.out
        try {
            // invokeAndWait makes the frame, label and bar exist before run starts calling
            // setStatus.
            SwingUtilities.invokeAndWait(() -> {
                frame = new JFrame("My World");
                JPanel panel = new JPanel(new BorderLayout(0, 12));
                panel.setBackground(new Color(0x12161F));
                panel.setBorder(BorderFactory.createEmptyBorder(22, 26, 22, 26));
                JLabel title = new JLabel("My World");
                title.setForeground(new Color(0xFFD54A));
                title.setFont(title.getFont().deriveFont(Font.BOLD, 26f));
                status = new JLabel("Starting...");
                status.setForeground(new Color(0xC8CCD8));
                bar = new JProgressBar(0, 100);
                bar.setIndeterminate(true);
                panel.add(title, BorderLayout.NORTH);
                panel.add(status, BorderLayout.CENTER);
                panel.add(bar, BorderLayout.SOUTH);
                frame.setContentPane(panel);
                frame.setSize(440, 160);
                frame.setResizable(false);
                frame.setLocationRelativeTo(null);
                // Closing the window ends the whole launcher, even in the middle of a download.
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setVisible(true);
            });
        } catch (Exception ignored) { /* no GUI available - fine */ }
    }

    private void setStatus(String text, int percent) {
        System.out.println(text);
        if (frame == null) return;
        // Swing changes are queued to the event thread; a negative percent makes the bar
        // indeterminate, as during the update check, and 0 to 100 sets its value.
        SwingUtilities.invokeLater(() -> {
            status.setText(text);
            bar.setIndeterminate(percent < 0);
            if (percent >= 0) bar.setValue(percent);
        });
    }

    private void fail(String message) {
        System.err.println(message);
        // The dialog is modal, so the process exits only after the player dismisses it.
        if (frame != null) JOptionPane.showMessageDialog(frame, message, "My World", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }

    private static Properties read(Path file) {
        Properties p = new Properties();
        // A missing or unreadable file gives an empty Properties, never an exception.
        if (Files.exists(file)) try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException ignored) {
        }
        return p;
    }

    private static void sleep(long ms) {
        // An interrupt only cuts the pause short; the interrupt flag is not restored.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

}
