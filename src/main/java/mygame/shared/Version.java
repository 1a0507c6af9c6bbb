package mygame.shared;

import java.io.InputStream;
import java.util.Properties;

/**
 * The client's game version, read from mygame/version.properties on the classpath, and the rule
 * deciding whether a client and a server version may play together.
 */
public final class Version {

    private Version() { }

    /** The sentinel meaning "no version recorded" / a dev build; {@link #compatible} treats it as a
     *  wildcard. */
    public static final String DEV = "dev";

    /** This build's version, from version.properties. Falls back to {@link #DEV} if the resource is
     *  missing or can't be read. */
    public static final String CLIENT = load();

    private static String load() {
        try (InputStream in = Version.class.getResourceAsStream("/mygame/version.properties")) {
            if (in == null) return DEV;
            Properties p = new Properties();
            p.load(in);
            // Trimmed so stray whitespace in the file doesn't break the exact match in compatible.
            return p.getProperty("clientVersion", DEV).trim();
        } catch (Exception e) {
            // Any read failure yields DEV, which makes compatible accept every server.
            return DEV;
        }
    }

    /** True if a client on this {@code client} version may play a server on {@code server} version.
     *  Exact match is required unless either side is a "dev" build. */
    public static boolean compatible(String client, String server) {
        if (DEV.equals(server) || DEV.equals(client)) return true;
        // A null server throws here unless the client is DEV.
        return server.equals(client);
    }
}
