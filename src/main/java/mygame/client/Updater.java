/*
 * Runs a background download of a version descriptor and one or two jars, checking each file's
 * SHA-256 against the descriptor before moving it into place, then starts a separate launcher
 * process. The screen calls start and polls the volatile progress, status, done and error fields,
 * which only the worker thread writes. restart is called afterwards and exits the app only if the
 * new process started. home locates the install directory from this class's own jar, and both
 * canUpdate and the download depend on it.
 */
package mygame.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Properties;


/**
 * The in-game "an update is ready" prompt: download the new client (and the
 * launcher itself, when it changed) from the update server, verify it, stage
 * it - then relaunch through launcher.jar with --quick.
 *
 * Updates install only into the packaged layout {home}/game/*.jar +
 * {home}/launcher.jar, found next to this very jar.
 */
final class Updater {

    /**
     * Base URL for every request; the system property overrides the default, and file names are
     * appended directly, so it must end with a slash.
     */
    static final String BASE = System.getProperty("myworld.updates", "https://" + MyWorldGame.DEFAULT_SERVER + "/");

    /** 0..1 while downloading; -1 = checking; polled by the screen each frame. */
    volatile float progress = -1f;
    volatile String status = "Checking for the update...";
    /**
     * Set only after every file is staged; stays false if anything fails.
     */
    volatile boolean done;
    /**
     * Non-null once the worker fails: the exception's message, or its toString when there is no
     * message.
     */
    volatile String error;

    /** {@code {home}} when this running copy lives in the launcher layout, else null. */
    static Path home() {
        try {
            // The code source location of this class, which is the jar file itself in a packaged
            // install.
            Path jar = Path.of(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A directory here, as when running from unpacked classes, means there is no install
            // layout.
            if (!Files.isRegularFile(jar)) {
                return null;
            }
            Path game = jar.getParent();
            Path home = game == null ? null : game.getParent();
            // Requires the jar's folder to be named game, with launcher.jar one level up beside
            // it.
            if (home == null || !game.getFileName().toString().equals("game")
                    || !Files.exists(home.resolve("launcher.jar"))) {
                return null;
            }
            return home;
        } catch (Exception e) {
            return null;           // anything unexpected: no updates
        }
    }

    /** Whether installing can work here at all (so the prompt is worth showing). */
    static boolean canUpdate() {
        // Only desktop installs update themselves.
        if (Gdx.app == null || Gdx.app.getType() != Application.ApplicationType.Desktop) {
            return false;
        }
        return home() != null;
    }

    /** Start the download off the GL thread; poll {@link #progress}/{@link #status}. */
    void start() {
        // Network and disk work run on this daemon thread so the render thread can keep polling;
        // as a daemon it does not hold the JVM open at exit.
        Thread t = new Thread(() -> {
            try {
                download(home());
                status = "Update ready. Restarting...";
                // Progress reaches 1 only here, because fetch caps it at 0.99.
                progress = 1f;
                done = true;
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }, "updater");
        t.setDaemon(true);
        t.start();
    }

    private void download(Path home) throws Exception {
        // A short connect timeout, with per-request timeouts below: 15 s for the small descriptor
        // and 10 minutes for each jar.
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();

        // no-cache asks any cache on the way to return a fresh descriptor.
        HttpResponse<String> versionResponse = http.send(
                HttpRequest.newBuilder(URI.create(BASE + "version.txt")).timeout(Duration.ofSeconds(15))
                        .header("Cache-Control", "no-cache").build(),
                HttpResponse.BodyHandlers.ofString());
        if (versionResponse.statusCode() != 200) {
            throw new IOException("The update server answered " + versionResponse.statusCode());
        }
        Properties remote = new Properties();
        // The descriptor is read as a properties file: sha256 is the client jar's hash, size its
        // byte length, and launcherSha256 the launcher's hash.
        remote.load(new StringReader(versionResponse.body()));
        String sha = remote.getProperty("sha256");
        // Without a client hash nothing can be verified, so the download stops with a retry
        // message.
        if (sha == null) {
            throw new IOException("The update isn't ready yet. Try again in a minute.");
        }

        // The launcher first, when its hash differs from the published one.
        String launcherSha = remote.getProperty("launcherSha256");
        Path launcher = home.resolve("launcher.jar");
        // sha256 returns an empty string when the current launcher cannot be read, which
        // mismatches any non-empty published hash, so an unreadable launcher is downloaded again.
        if (launcherSha != null && !launcherSha.equalsIgnoreCase(sha256(launcher))) {
            status = "Updating the launcher...";
            Path part = home.resolve("launcher.jar.part");
            fetch(http, "launcher.jar", part, launcherSha, 0);
            // Replaces launcher.jar only after fetch has verified the hash; a bad download is
            // deleted and throws before this point.
            Files.move(part, launcher, StandardCopyOption.REPLACE_EXISTING);
        }

        Path gameDir = home.resolve("game");
        Path part = gameDir.resolve("MyWorld.jar.part");
        status = "Downloading the update...";
        // A missing size becomes 0, which leaves progress at -1 for the whole download.
        fetch(http, "MyWorld.jar", part, sha, Long.parseLong(remote.getProperty("size", "0")));
        // The running jar is not overwritten; the verified copy is left beside it as
        // MyWorld.jar.new.
        Files.move(part, gameDir.resolve("MyWorld.jar.new"), StandardCopyOption.REPLACE_EXISTING);
        // Writes the full remote descriptor, hashes included, to version.new next to the staged
        // jar.
        try (Writer w = Files.newBufferedWriter(gameDir.resolve("version.new"), StandardCharsets.UTF_8)) {
            remote.store(w, "Installed My World version");
        }
    }

    /** Download {@code file} from the server to {@code to} and verify the hash; a mismatch deletes it. */
    private void fetch(HttpClient http, String file, Path to, String wantSha, long size) throws Exception {
        HttpResponse<InputStream> res = http.send(
                HttpRequest.newBuilder(URI.create(BASE + file)).timeout(Duration.ofMinutes(10)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
            throw new IOException("The update server answered " + res.statusCode());
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long got = 0;
        // Streams in 64 KiB chunks and hashes the same bytes that are written, so the digest
        // describes the file on disk.
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(to)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                got += n;
                if (size > 0) {
                    // Capped below 1 so the bar completes only when download returns; for example,
                    // 30 MB of a 60 MB size gives 0.5.
                    progress = Math.min(0.99f, (float) got / size);
                }
            }
        }
        // The hex comparison ignores case, so upper- and lower-case published hashes both match.
        if (!HexFormat.of().formatHex(md.digest()).equalsIgnoreCase(wantSha)) {
            Files.deleteIfExists(to);
            throw new IOException("The download was damaged. Please try again.");
        }
    }

    private static String sha256(Path p) {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            // Any read failure, such as a missing file, yields an empty string.
            return "";
        }
    }

    /**
     * Relaunch through the launcher, then leave. {@code autologin} is passed
     * on to the launcher when not blank. If the relaunch fails, this client
     * keeps running.
     */
    static void restart(String autologin) {
        try {
            // Without an install layout home is null, so building the command throws and control
            // lands in the catch without exiting.
            Path home = home();
            // Uses javaw on Windows and java elsewhere, from the same runtime that runs this
            // client.
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            Path javaBin = Path.of(System.getProperty("java.home"), "bin", windows ? "javaw.exe" : "java");
            ProcessBuilder pb = new ProcessBuilder(
                    javaBin.toString(), "-jar", home.resolve("launcher.jar").toString(), "--quick");
            if (autologin != null && !autologin.isBlank()) {
                pb.command().add("--autologin=" + autologin);
            }
            // The relaunched client takes over the current window position and size.
            int[] bounds = MyWorldGame.windowBounds == null ? null : MyWorldGame.windowBounds.get();
            // The four bounds values are passed together as one comma-separated flag.
            if (bounds != null) {
                pb.command().add("--window=" + bounds[0] + "," + bounds[1] + "," + bounds[2] + "," + bounds[3]);
            }
            // The launcher starts with the install directory as its working directory.
            pb.directory(home.toFile());
            pb.start();
        } catch (Exception e) {
            return;
        }
        // Reached only after the new process has started.
        Gdx.app.exit();
    }
}
