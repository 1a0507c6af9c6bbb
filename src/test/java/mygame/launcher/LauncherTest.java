/*
 * Runs the launcher in a separate JVM the way a player would: only its jar sits in a temporary
 * folder, and a small HTTP update server runs inside the test. The server offers a version file
 * naming a version, a SHA-256 and a size, plus the game jar's bytes. The tests then check the exit
 * code, the output and what the launcher left under game/. One test serves the true hash and
 * expects the jar and version file installed. The other serves a wrong hash and expects exit 1 and
 * nothing installed.
 */
package mygame.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher, as a player runs it: launcher.jar alone in a folder, against an update server. */
class LauncherTest {
    /**
     * JUnit gives each test a fresh folder, which is also the launcher's working directory.
     */
    @TempDir Path home;
    private HttpServer server;
    /**
     * Fake payload: its length goes into the version file, and the installed jar is compared with
     * these bytes.
     */
    private final byte[] game = "not really a game".getBytes(StandardCharsets.UTF_8);

    @BeforeEach
    void launcherJar() throws Exception {
        // launcher.jar as the build lays it out: the launcher package alone
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // MAIN_CLASS is what lets java -jar start the launcher.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launcher.class.getName());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("launcher.jar")), manifest)) {
            // Relative path to the build's compiled classes, so the test must run from the project
            // root.
            Path classes = Path.of("target/classes");
            try (var files = Files.walk(classes.resolve("mygame/launcher"))) {
                // Casting the stream's iterator method to Iterable lets a for loop read it, and
                // the try closes the walk.
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Entry names are relative to target/classes and use forward slashes, as jar
                    // paths need even on Windows.
                    jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                    jar.write(Files.readAllBytes(f));
                }
            }
        }
    }

    @AfterEach
    void stop() {
        // Only a test that served has a server; stopping with no delay frees its port.
        if (server != null) server.stop(0);
    }

    private void serve(String sha256) throws Exception {
        // One key=value per line; size is the payload's byte length, 17 here.
        String version = "version=2.0.0\nsha256=" + sha256 + "\nsize=" + game.length + "\n";
        // Port 0 lets the system pick a free loopback port, read back in launch.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, byte[]> f : Map.of("/version.txt", version.getBytes(StandardCharsets.UTF_8), "/MyWorld.jar", game).entrySet()) {
            server.createContext(f.getKey(), ex -> {
                // Giving the known length sends the body with a fixed Content-Length instead of
                // chunked.
                ex.sendResponseHeaders(200, f.getValue().length);
                try (OutputStream out = ex.getResponseBody()) { out.write(f.getValue()); }
            });
        }
        server.start();
    }

    private Process launch() throws Exception {
        // The same Java that runs the tests.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Headless keeps AWT from needing a display; myworld.updates carries the test server's
        // base URL with its port.
        return new ProcessBuilder(java.toString(), "-Djava.awt.headless=true",
                "-Dmyworld.updates=http://127.0.0.1:" + server.getAddress().getPort() + "/",
                "-jar", home.resolve("launcher.jar").toString())
                .directory(home.toFile()).redirectErrorStream(true).start();
    }

    @Test
    void goodDownloadIsInstalled() throws Exception {
        serve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(game)));
        Process p = launch();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // On failure the launcher's output becomes the assertion message.
        assertEquals(0, p.exitValue(), out);
        assertArrayEquals(game, Files.readAllBytes(home.resolve("game/MyWorld.jar")));
        assertTrue(Files.readString(home.resolve("game/version.txt")).contains("version=2.0.0"));
    }

    @Test
    void shaMismatchInstallsNothing() throws Exception {
        // 32 bytes as 64 hex digits, the length a SHA-256 line has.
        serve("00".repeat(32));
        Process p = launch();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("The download was damaged"), out);
        assertFalse(Files.exists(home.resolve("game/MyWorld.jar")));
        assertFalse(Files.exists(home.resolve("game/version.txt")));
    }
}
