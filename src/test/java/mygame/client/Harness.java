/*
 * Runs the real game without a display so tests can drive it as a player would. The constructor
 * sets up mocks for input, graphics and GL, starts the headless loop, and blocks until `create`
 * has run with the login preference pointing at an embedded `Server`. After that the test thread
 * acts only through `call`, which posts work to the game thread and waits for it. Input goes
 * straight to the processor the game installed. `frames` and `until` pace the test against a frame
 * counter bumped after each render. Hit areas are read by reflection from the current screen and
 * flipped from y-up units to top-left window coordinates before clicking.
 */
package mygame.client;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import mygame.shared.Protocol;

/**
 * Runs the real game without a display: libGDX's headless backend with a mocked GL, the real
 * MyWorldGame in a 960x720 window, its screens' own input processor, and a game server played by
 * the test over a real socket.
 */
final class Harness implements AutoCloseable {
    /**
     * Used for the mocked window size and for flipping y: a hit area centred 210 units up becomes
     * window row 720 - 210 = 510.
     */
    static final int W = 960, H = 720;

    final MyWorldGame game = new MyWorldGame();
    final Input input = mock(Input.class);
    final Server server;
    private final HeadlessApplication app;
    /**
     * Filled by the mocked `setInputProcessor`, so the harness always targets whatever processor
     * the current screen installed.
     */
    private final AtomicReference<InputProcessor> processor = new AtomicReference<>();
    /**
     * Increased on the game thread after each render and read by the test thread, which is why it
     * is atomic.
     */
    private final AtomicInteger frames = new AtomicInteger();

    /** A fresh game with empty preferences, pointed at the test's server. */
    static Harness start() throws Exception {
        Path home = Path.of(System.getProperty("user.home"), ".prefs");
        // Clears the directory where the headless backend keeps Preferences. Sorting in reverse
        // puts files before their folders, so each folder is empty when it is deleted.
        if (Files.exists(home)) try (var files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        return new Harness();
    }

    private Harness() throws Exception {
        server = new Server();
        // Pairs with the next line so the game can read back the processor it set, as a real
        // backend would.
        doAnswer(a -> { processor.set(a.getArgument(0)); return null; }).when(input).setInputProcessor(any());
        when(input.getInputProcessor()).thenAnswer(a -> processor.get());
        Graphics graphics = mock(Graphics.class);
        when(graphics.getWidth()).thenReturn(W);
        when(graphics.getHeight()).thenReturn(H);
        when(graphics.getBackBufferWidth()).thenReturn(W);
        when(graphics.getBackBufferHeight()).thenReturn(H);
        // A fixed 1/60 s step makes game time advance the same amount per frame, however fast the
        // headless loop actually runs.
        when(graphics.getDeltaTime()).thenReturn(1 / 60f);
        GL20 gl = mock(GL20.class);
        // shaders compile and link; everything else answers zero
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        doAnswer(a -> { ((IntBuffer) a.getArgument(2)).put(0, 1); return null; })
                .when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any(IntBuffer.class));
        doAnswer(a -> { ((IntBuffer) a.getArgument(2)).put(0, 1); return null; })
                .when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any(IntBuffer.class));
        // With pedantic off, a uniform the mocked GL reports as missing is not treated as an
        // error.
        ShaderProgram.pedantic = false;
        CountDownLatch created = new CountDownLatch(1);
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 120;
        app = new HeadlessApplication(new ApplicationAdapter() {
            @Override public void create() {
                // Assigned inside `create`, on the game thread, so the mocks replace what the
                // headless backend installed before calling it.
                Gdx.gl = Gdx.gl20 = gl;
                Gdx.graphics = graphics;
                Gdx.input = input;
                // Written before `game.create`, so the title screen starts pointed at this
                // harness's server port.
                Preferences login = Gdx.app.getPreferences("myworld-login");
                login.putString("server", "127.0.0.1:" + server.port());
                login.flush();
                game.create();
                game.resize(W, H);
                created.countDown();
            }
            @Override public void render() {
                game.render();
                frames.incrementAndGet();
            }
        }, config);
        // Without this wait, tests could post work before the game exists.
        if (!created.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("the game did not start");
    }

    /** Runs on the game's thread and waits for it. */
    <T> T call(Supplier<T> job) {
        // The result and any runtime exception cross from the game thread back to the caller
        // through these references, and the latch signals that the job finished.
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<RuntimeException> err = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                out.set(job.get());
            } catch (RuntimeException e) {
                err.set(e);
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("the game thread is stuck");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Rethrown on the test thread, so a failure inside the game surfaces in the test's own
        // stack.
        if (err.get() != null) throw err.get();
        return out.get();
    }

    void run(Runnable job) {
        call(() -> { job.run(); return null; });
    }

    /** Lets the game draw n more frames. */
    void frames(int n) {
        // The target is relative to the current count. On timeout the method simply returns; it
        // never throws.
        int until = frames.get() + n;
        long deadline = System.currentTimeMillis() + 20_000;
        while (frames.get() < until && System.currentTimeMillis() < deadline) sleep(5);
    }

    /** Waits, frame by frame, until the condition holds on the game's thread. */
    void until(Supplier<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is evaluated on the game thread, with one frame allowed between checks;
        // after about 10 s it fails as an assertion.
        while (!call(condition)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            frames(1);
        }
    }

    void key(int keycode) {
        // Press and release go in one job, then a frame lets the game act on the key.
        run(() -> { processor.get().keyDown(keycode); processor.get().keyUp(keycode); });
        frames(1);
    }

    void type(String text) {
        // Only character events are sent, with no frame afterwards; the next step's frames let the
        // game catch up.
        run(() -> { for (char c : text.toCharArray()) processor.get().keyTyped(c); });
    }

    /** A left click at window coordinates (origin top left), after a frame has laid out the hit areas. */
    void click(int x, int y) {
        // Two frames first, so the hit areas from the latest layout are in place before the touch.
        frames(2);
        run(() -> { processor.get().touchDown(x, y, 0, Input.Buttons.LEFT); processor.get().touchUp(x, y, 0, Input.Buttons.LEFT); });
        frames(1);
    }

    /** A server line, and the frames for the client to take it in. */
    void serve(Object... parts) {
        server.send(parts);
        // The pause gives the client's reader thread time to queue the line before the frames
        // drain it.
        sleep(30);
        frames(2);
    }

    /** A press at one point, a drag, and a release at another. */
    void drag(int x0, int y0, int x1, int y1) {
        frames(2);
        run(() -> {
            processor.get().touchDown(x0, y0, 0, Input.Buttons.LEFT);
            // A midpoint step, so the game sees movement before the end point. For example, (0,0)
            // to (100,40) passes through (50,20).
            processor.get().touchDragged((x0 + x1) / 2, (y0 + y1) / 2, 0);
            processor.get().touchDragged(x1, y1, 0);
            processor.get().touchUp(x1, y1, 0, Input.Buttons.LEFT);
        });
        frames(1);
    }

    /** The middle of a world-screen hit area, in window coordinates. */
    int[] centre(String field, int i) {
        frames(2);
        Object v = field(field);
        // Accepts a single `float[4]`, a row of a `float[][]` or an element of a List. Each is
        // read as x, y, width, height with y pointing up. For example, {100, 200, 40, 20} gives
        // window point (120, 720 - 210) = (120, 510).
        float[] r = v instanceof float[] a ? a : v instanceof float[][] a ? a[i] : ((java.util.List<float[]>) v).get(i);
        return new int[] {(int) (r[0] + r[2] / 2), (int) (H - (r[1] + r[3] / 2))};
    }

    /** A right click on a map tile, then the entry of the context menu with this label. */
    void menuOnTile(int tx, int ty, String label) {
        int[] at = tile(tx, ty);
        // A right press and release; the two frames after it let the context menu lay out its
        // rows.
        run(() -> { processor.get().touchDown(at[0], at[1], 0, Input.Buttons.RIGHT); processor.get().touchUp(at[0], at[1], 0, Input.Buttons.RIGHT); });
        frames(2);
        // The label's index selects the row. An absent label gives -1, and the lookup of row -1
        // fails.
        clickRect("menuRects", ((java.util.List<?>) field("menuLabels")).indexOf(label));
    }

    /** A left click in the middle of a hit area of the open settings panel, on either screen. */
    void clickSettings(String field, int i) {
        frames(2);
        float[] r = call(() -> {
            try {
                // Reads the `settings` field of whichever screen is showing, so the same helper
                // works on the title screen and in the world.
                java.lang.reflect.Field s = game.getScreen().getClass().getDeclaredField("settings");
                s.setAccessible(true);
                java.lang.reflect.Field f = SettingsPanel.class.getDeclaredField(field);
                f.setAccessible(true);
                Object v = f.get(s.get(game.getScreen()));
                return v instanceof float[] a ? a : ((float[][]) v)[i];
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Aims a quarter of the way across the area rather than at its middle; on a slider this
        // sets 0.25, as the volume test expects.
        click((int) (r[0] + r[2] / 4), (int) (H - (r[1] + r[3] / 2)));
    }

    /** A field of the world screen, read on the game's thread. */
    Object field(String name) {
        return call(() -> fieldNow(name));
    }

    /** A field of the screen shown now, read on the calling thread. */
    Object fieldNow(String name) {
        try {
            java.lang.reflect.Field f = game.getScreen().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game.getScreen());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A left click in the middle of a hit area that the world screen laid out in its last frame:
     *  a float[4] field, or entry i of a float[][] or List of float[4]. */
    void clickRect(String field, int i) {
        int[] c = centre(field, i);
        click(c[0], c[1]);
    }

    /** A left click on the middle of a map tile, where the world screen draws it now. */
    void clickTile(int tx, int ty) {
        int[] at = tile(tx, ty);
        click(at[0], at[1]);
    }

    /** Where the world screen draws the middle of a map tile, in window coordinates. */
    private int[] tile(int tx, int ty) {
        frames(2);
        com.badlogic.gdx.math.Vector2 at = call(() -> ((com.badlogic.gdx.utils.viewport.Viewport) fieldNow("worldView"))
                .project(new com.badlogic.gdx.math.Vector2(tx * 32 + 16, ty * 32 + 16)));
        return new int[] {(int) at.x, H - (int) at.y};
    }

    Object screen() {
        return call(game::getScreen);
    }

    Preferences prefs(String name) {
        return call(() -> Gdx.app.getPreferences(name));
    }

    @Override public void close() {
        // Closing the server first ends the client's link, then the loop is asked to stop.
        server.close();
        app.exit();
        frames(2);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game server, played by the test: records what the client sends and sends it lines. */
    static final class Server implements AutoCloseable {
        private final ServerSocket socket;
        final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        /**
         * Set by the accept thread and read by test methods, hence volatile.
         */
        private volatile Socket client;
        private volatile Writer out;

        Server() throws IOException {
            this(0);
        }

        /** A server on this port, as one back up after going down. */
        Server(int port) throws IOException {
            // Port 0 asks for any free port. Binding to loopback keeps the server local to the
            // test machine.
            socket = new ServerSocket(port, 5, java.net.InetAddress.getLoopbackAddress());
            Thread t = new Thread(this::accept, "test-server");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        private void accept() {
            // Serves one client at a time. When a link ends, it accepts again, so a reconnecting
            // game lands on this same server and the same `received` queue.
            while (!socket.isClosed()) {
                try (Socket c = socket.accept()) {
                    client = c;
                    out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    // Try-with-resources closes the client socket once reading stops.
                    for (String line; (line = in.readLine()) != null; ) received.add(Protocol.split(line));
                } catch (IOException ignored) {
                    // a link dropped or closed by the test
                }
            }
        }

        void send(Object... parts) {
            try {
                // Writes to the most recently accepted link.
                out.write(Protocol.msg(parts) + "\n");
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The next line of this type that the client sends; other lines before it are skipped. */
        String[] expect(String type) {
            long deadline = System.currentTimeMillis() + 10_000;
            try {
                while (System.currentTimeMillis() < deadline) {
                    // Lines of other types taken from the queue here are discarded, so a later
                    // `expect` for them will not see them.
                    String[] m = received.poll(100, TimeUnit.MILLISECONDS);
                    if (m != null && m[0].equals(type)) return m;
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            throw new AssertionError("the client sent no " + type);
        }

        /** Fails if the client sends a line of this type within the time given. */
        void none(String type, long ms) {
            long deadline = System.currentTimeMillis() + ms;
            try {
                while (System.currentTimeMillis() < deadline) {
                    // Like `expect`, this consumes lines of other types seen during the window.
                    String[] m = received.poll(20, TimeUnit.MILLISECONDS);
                    if (m != null && m[0].equals(type)) throw new AssertionError("the client sent " + String.join(" ", m));
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Drops the client's link, as a server going down does. */
        void drop() throws IOException {
            // Closing the accepted socket ends the accept thread's read loop, and it then waits
            // for the client's next connection.
            client.close();
        }

        @Override public void close() {
            try {
                // Closing the listening socket first makes the accept loop end instead of waiting
                // for a new client.
                socket.close();
                if (client != null) client.close();
            } catch (IOException ignored) { }
        }
    }
}
