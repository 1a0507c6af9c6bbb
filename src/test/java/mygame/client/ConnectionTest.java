/*
 * Checks that a refused connection and an impossible port both reach callers of `open` as an
 * `IOException`.
 */
package mygame.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** Every failure to open reaches the title screen as an IOException, the one thing it catches. */
class ConnectionTest {
    @Test
    void closedOrImpossiblePortFailsWithIOException() throws IOException {
        int closed;
        // Closing the server socket frees its port, so nothing listens there when the client dials
        // it.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertThrows(IOException.class, () -> Connection.open("127.0.0.1", closed));
        // 99999 is above 65535, so the failure comes from the address check, wrapped by `open`,
        // rather than from the network.
        assertThrows(IOException.class, () -> Connection.open("127.0.0.1", 99999));
    }
}
