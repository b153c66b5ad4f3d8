package com.selroto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * What the three launchers' tests share: a home under target/, a download server of the test's own on
 * localhost, the real window of Launcher.main with its buttons and dialogs, and the jobs that the three
 * launchers do alike (Discord, Remove Java, Remove Client).
 */
abstract class AbstractLauncherTest {

    static final Path HOME = Path.of("target", "home").toAbsolutePath();
    /**
     * Path.of throws if XDG_CONFIG_HOME is unset. The Discord test reads the URLs opened so far
     * from this file.
     */
    static final Path OPENED_URLS = Path.of(System.getenv("XDG_CONFIG_HOME"), "opened-urls.txt");
    static final String CLIENT_CLASS = "com/selroto/Client.class";
    static final String RUNELITE_CLASS = "net/runelite/client/RuneLite.class";

    /** What the test's server answers: version.TXT, and any other name the client jar (none: 404). */
    static volatile String served = "13";
    /**
     * While this is null, the server answers 404 for the jar.
     */
    static volatile byte[] servedJar;
    /** Whether the server breaks off the jar halfway, as an interrupted download. */
    static volatile boolean cutShort;
    private static HttpServer server;
    private static int port;
    /**
     * Class.forName initializes Launcher once per JVM, so the setup guarded by this flag runs once
     * for all test classes.
     */
    private static boolean loaded;

    final String title;
    final Path clientJar;
    final Path versionFile;
    final Path jre;
    private final String discordButton;
    private final String invite;
    private final boolean confirms;
    JFrame frame;

    AbstractLauncherTest(String title, String jarName, String versionName, String jreName,
                         String discordButton, String invite, boolean confirms) {
        this.title = title;
        this.clientJar = HOME.resolve(jarName);
        this.versionFile = HOME.resolve(versionName);
        this.jre = HOME.resolve(jreName);
        this.discordButton = discordButton;
        this.invite = invite;
        this.confirms = confirms;
    }

    /**
     * Starts each test with an empty home and the server up. Launcher reads the home (and 001 and 003 the
     * installed version) once as it loads: the first time, it loads with version 13 installed.
     */
    @BeforeEach
    void emptyHomeAndServerUp() throws Exception {
        // This removes HOME itself too. It is made again below.
        deleteHome(HOME.toFile());
        // stopServer sets server to null, so the next test after a stop gets a fresh server.
        if (server == null) {
            serve();
        }
        if (!loaded) {
            Files.createDirectories(HOME);
            Files.writeString(versionFile, "13");
            // These must be set before Launcher loads, because it reads them as it loads. port is
            // known only once serve has run.
            System.setProperty("user.home", HOME.toString());
            System.setProperty("download.url", "http://localhost:" + port + "/download");
            Class.forName("com.selroto.Launcher");
            loaded = true;
            // The version 13 file is needed only while loading. Each test then starts with an
            // empty home.
            deleteHome(HOME.toFile());
        }
        Files.createDirectories(HOME);
        // These are static, so they are reset for every test.
        served = "13";
        servedJar = null;
        cutShort = false;
    }

    @AfterEach
    void closeWindows() throws Exception {
        // This disposes every window, dialogs included, on the event thread, and waits until that
        // is done.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    private static void serve() throws IOException {
        // The first bind uses port 0, which picks a free port. A restart binds the same port, so
        // download.url, set only once, stays valid.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download/", exchange -> {
            // The suffix match is case-sensitive. Any other path under /download/ gets the jar.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/version.TXT") ? served.getBytes() : servedJar;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (cutShort && body == servedJar) {
                // Length 0 means chunked. Throwing skips close(), so the body never gets its final
                // chunk.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("cut short");
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    static void stopServer() {
        server.stop(0);
        server = null;
    }

    /**
     * Depth first, because a directory deletes only once it is empty. A missing file is ignored,
     * since delete then returns false.
     */
    private static void deleteHome(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteHome(child);
            }
        }
        file.delete();
    }

    /** A jar holding the given entries and a manifest without Main-Class, so that java can't start it. */
    static byte[] jar(String... entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                // Each entry holds its own name, so clients of different versions differ byte for
                // byte.
                out.write(entry.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** A client jar of the given version, as 002 accepts it. */
    static byte[] client(String version) throws IOException {
        return jar(CLIENT_CLASS, RUNELITE_CLASS, "version-" + version);
    }

    /** Installs a client of that version: its jar and the version file. */
    void install(String version) throws IOException {
        Files.write(clientJar, client(version));
        Files.writeString(versionFile, version);
    }

    /** Runs Launcher.main and finds its window. */
    void start() throws Exception {
        Launcher.main(new String[0]);
        // getFrames also lists frames disposed by earlier starts, so only a showing frame with the
        // title counts.
        frame = waitFor(title, () -> Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && title.equals(f.getTitle()))
                .map(JFrame.class::cast).findFirst().orElse(null));
    }

    /**
     * Depth first, in component order. The root itself is not included.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    JButton playButton() {
        // The first button in the layout is taken as the play button.
        return find(frame, JButton.class).get(0);
    }

    JButton button(String text) {
        return find(frame, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void click(JButton button) {
        // invokeLater rather than invokeAndWait: the click may open a modal dialog, which would
        // block the caller until it is answered.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits until the play button is back at "Play Now", where each play ends. */
    void waitForPlayToEnd() throws Exception {
        waitFor("the play button to read Play Now", () -> playButton().isEnabled() && "Play Now".equals(playButton().getText()));
    }

    /** Waits for the showing dialog, answers it with the option and returns its message. */
    static String answer(int option) throws Exception {
        JOptionPane pane = waitFor("a dialog", () -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JDialog)
                .flatMap(w -> find((JDialog) w, JOptionPane.class).stream()).findFirst().orElse(null));
        // Setting the value closes the pane's dialog and hands the option back to the call that
        // showed it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
        return String.valueOf(pane.getMessage());
    }

    static String answer() throws Exception {
        return answer(JOptionPane.OK_OPTION);
    }

    /** Evaluates the probe on the event thread until it gives something other than null or false. */
    static <T> T waitFor(String what, Supplier<T> probe) throws Exception {
        // The limit is 30 s. The probe runs every 50 ms on the event thread, where Swing state is
        // read.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            AtomicReference<T> seen = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> seen.set(probe.get()));
            // Any non-null result other than Boolean false ends the wait.
            if (seen.get() != null && !Boolean.FALSE.equals(seen.get())) {
                return seen.get();
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Serves version 14 with its client and clicks the play button: the served jar and version 14 are then
     * installed. Returns what the launcher said once it had tried to start the client.
     */
    String playInstallsVersion14() throws Exception {
        served = "14";
        servedJar = client("14");
        start();
        click(playButton());
        // The launcher reports after trying to start the client. This dialog must be answered
        // before play can end.
        String message = answer();
        waitForPlayToEnd();
        // Comparing the bytes shows the served jar replaced any older client.
        assertArrayEquals(servedJar, Files.readAllBytes(clientJar));
        assertEquals("14", Files.readString(versionFile));
        return message;
    }

    /** Waits for the launcher to say that the client's download failed, and for the play to end. */
    abstract void waitForTheDownloadToFail() throws Exception;

    /** Clicks the play button of the started window, whose download fails: the client jar and version file stay as they were. */
    void playFailsToDownload() throws Exception {
        // A missing file gives null, so a file that stays missing also passes.
        byte[] jarBefore = readIfExists(clientJar);
        byte[] versionBefore = readIfExists(versionFile);
        click(playButton());
        waitForTheDownloadToFail();
        assertArrayEquals(jarBefore, readIfExists(clientJar));
        assertArrayEquals(versionBefore, readIfExists(versionFile));
    }

    private static byte[] readIfExists(Path file) throws IOException {
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    /** Clicks a remove button, confirms where the launcher asks first, and returns what it then says. */
    String remove(String buttonText) throws Exception {
        click(button(buttonText));
        if (confirms) {
            answer(JOptionPane.YES_OPTION);
        }
        return answer();
    }

    @Test
    void playSaysTheDownloadFailedAndKeepsWhatIsInstalled() throws Exception {
        start();
        playFailsToDownload();
        closeWindows();
        install("13");
        served = "14";
        servedJar = client("14");
        // This case serves half the jar, then breaks the connection, with 13 installed.
        cutShort = true;
        start();
        playFailsToDownload();
        closeWindows();
        start();
        // The window starts while the server is up. Stopping it afterwards makes the download
        // itself fail to connect.
        stopServer();
        playFailsToDownload();
    }

    @Test
    void discordHandsTheInviteToTheBrowser() throws Exception {
        // Lines already in the file are counted, so only a new line is taken as this click's URL.
        long opened = Files.exists(OPENED_URLS) ? Files.readAllLines(OPENED_URLS).size() : 0;
        start();
        click(button(discordButton));
        List<String> urls = waitFor("the browser to open a URL", () -> {
            try {
                List<String> lines = Files.exists(OPENED_URLS) ? Files.readAllLines(OPENED_URLS) : List.of();
                return lines.size() > opened ? lines : null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // The last line is the newest URL.
        assertEquals(invite, urls.get(urls.size() - 1));
    }

    @Test
    void removeJavaDeletesTheUnpackedRuntimeOrSaysItIsNotInstalled() throws Exception {
        Files.createDirectories(jre.resolve("bin"));
        Files.writeString(jre.resolve("bin").resolve("java.exe"), "");
        start();
        assertEquals("Java removed successfully.", remove("Remove Java"));
        assertFalse(Files.exists(jre));
        // A second removal checks the message for a runtime that is not installed.
        assertEquals("Java is not installed.", remove("Remove Java"));
    }

    @Test
    void removeClientDeletesTheJarAndVersionFileOrSaysItWasNotFound() throws Exception {
        install("13");
        start();
        assertEquals("Client removed successfully.", remove("Remove Client"));
        assertFalse(Files.exists(clientJar));
        assertFalse(Files.exists(versionFile));
        assertEquals("Client was not found.", remove("Remove Client"));
    }
}
