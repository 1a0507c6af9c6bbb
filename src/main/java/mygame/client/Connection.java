/*
 * Keeps one TCP link to the game server and turns it into a queue the screen reads once per frame.
 * `open` dials with a timeout and hands the socket to the constructor. The constructor starts a
 * daemon reader that splits each incoming line with `Protocol.split` and adds it to the inbox,
 * which `poll` drains. `send` writes whole lines while holding the writer's lock. A read failure,
 * a write failure or an explicit call all end in `close`, which sets the shared volatile flag and
 * closes the socket. `isFinished` still waits until the inbox is empty, so no message already
 * queued is lost.
 */
package mygame.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import mygame.shared.Protocol;

/**
 * The client's link to the game server: one TCP connection, one line a message. A daemon thread
 * reads lines into a queue that the screen drains with {@link #poll()} once a frame.
 */
public final class Connection {
    private static final int CONNECT_TIMEOUT_MS = 8000;

    private final Socket socket;
    private final Writer out;
    private final ConcurrentLinkedQueue<String[]> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Written by the reader thread, by a failed `send` or by the caller, and read on the render
     * thread, so it is volatile.
     */
    private volatile boolean closed;

    private Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> read(in), "net-read");
        // A daemon thread, so a reader blocked in `readLine` never keeps the JVM alive after the
        // game ends.
        reader.setDaemon(true);
        reader.start();
    }

    /** Dials the server; every failure, a bad port included, comes back as an IOException. */
    public static Connection open(String host, int port) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return new Connection(s);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) inbox.add(Protocol.split(line));
        } catch (IOException ignored) {
            // a reset or a close ends the reading like the end of the stream does
        } finally {
            // End of stream, a reset and a local close all pass through here. After it, `send`
            // becomes a no-op and `isFinished` turns true once the inbox drains.
            close();
        }
    }

    /** Sends one message; a no-op once the link is closed or broken. */
    public void send(Object... parts) {
        if (closed) return;
        // Locking the writer keeps the message, its newline and the flush together when several
        // threads send at once.
        synchronized (out) {
            try {
                out.write(Protocol.msg(parts));
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                // A failed write ends the link, so the reader thread also stops when its socket
                // closes under it.
                close();
            }
        }
    }

    /** The next received message, or null when none is waiting. */
    public String[] poll() {
        return inbox.poll();
    }

    /** True once the link is closed and every received message has been polled. */
    public boolean isFinished() {
        // The flag is read before the queue, so a message added just before the close still keeps
        // this false until it is polled.
        return closed && inbox.isEmpty();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) { }
    }
}
