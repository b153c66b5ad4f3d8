/*
 * Keeps a bundled JRE and a downloaded client jar in the user's home directory, updates the jar
 * against a version number served over HTTP, and starts it. main fetches the remote version into
 * LATEST_VERSION and then queues createAndShowGUI on the event thread. createAndShowGUI picks the
 * main button's label from whether the jar exists and whether the remote version beats the one in
 * pks-version.txt. Clicking that button runs PlayNowAction on a SwingWorker: it unpacks the JRE if
 * its folder is absent, downloads the jar when it is older, then launches it with the bundled
 * java.exe. The three button fields are shared by the GUI setup, the worker and its done callback,
 * so createAndShowGUI must have run before any action fires.
 */
package com.selroto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class Launcher {
    /**
     * Chooses where the window icon comes from: true loads it from the classpath, false from a
     * fixed file on disk.
     */
    public static boolean LIVE = false;
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Whether this folder exists is all that decides if unpacking is skipped, which is why a
     * failed unpack deletes it.
     */
    private static final String JRE_UNPACKED = USER_HOME + File.separator + "pks-jre";
    private static final String CLIENT_DOWNLOADED_PATH = USER_HOME + File.separator + "PKScape.jar";
    private static final String LOCAL_VERSION_FILE = "pks-version.txt";
    /**
     * The base can be overridden with -Ddownload.url, and both URLs below are built from it once,
     * at class load.
     */
    private static final String DOWNLOAD_URL = System.getProperty("download.url", "https://downloads.example/download");
    private static final String VERSION_URL = DOWNLOAD_URL + "/version.TXT";
    private static final String CLIENT_URL = DOWNLOAD_URL + "/PKScape.jar";

    private static JButton playNowButton;
    private static JButton removeJavaButton;
    private static JButton removeClientButton;

    /**
     * Stays 0 if the fetch in main fails, so any local version of 0 or more then counts as
     * current.
     */
    public static int LATEST_VERSION;

    public static void main(String[] args) throws IOException {
        try {
            // If this throws, the finally block still queues the window before the exception
            // leaves main.
            LATEST_VERSION = getLatestVersion();
        } finally {
            SwingUtilities.invokeLater(Launcher::createAndShowGUI);
        }

    }

    /**
     * Read once during class initialization, before main runs, so it reflects the version file at
     * startup only.
     */
    public static final int LOCAL_VERSION = getLocalVersion();

    private static void createAndShowGUI() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}

        File jarFile = new File(CLIENT_DOWNLOADED_PATH);

        // A version file without the jar is ignored: the version becomes -1 and the client counts
        // as missing.
        int localVersion = jarFile.exists() ? LOCAL_VERSION : -1;

        boolean hasClient = jarFile.exists();
        // Example: remote 5 and local 4 gives true and the label Update Client; remote 5 and local
        // 5 gives Play Now.
        boolean outDated = LATEST_VERSION > localVersion;

        JFrame frame = new JFrame("PKS Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 400);

        // requireNonNull turns a missing /libs/icon.PNG resource into an immediate
        // NullPointerException rather than a blank icon.
        ImageIcon icon = LIVE ? new ImageIcon(Objects.requireNonNull(Launcher.class.getResource("/libs/icon.PNG")))
                :
                new ImageIcon("F:/user/2024/OSVLauncher/libs/icon.PNG");

        frame.setIconImage(icon.getImage());

        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(new Color(50, 50, 50));
        mainPanel.setLayout(new BorderLayout());

        JPanel logoPanel = new JPanel();
        logoPanel.setBackground(new Color(50, 50, 50));
        JLabel logoLabel = new JLabel(icon);
        logoPanel.add(logoLabel);
        mainPanel.add(logoPanel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel();
        // Five rows: the four buttons plus the info label added last.
        buttonPanel.setLayout(new GridLayout(5, 1, 10, 10));
        buttonPanel.setBackground(new Color(50, 50, 50));

        // A missing jar takes priority over the version check, so the choice runs Download, then
        // Update, then Play.
        playNowButton = createButton(!hasClient ? "Download Client" : outDated ? "Update Client" : "Play Now",
                !hasClient ? "Download the client"
                : outDated ? "Update the client to the latest version" : "Start playing now!");

        JButton discordButton = createButton("Discord", "Join our Discord server");
        removeJavaButton = createButton("Remove Java", "Uninstall the bundled Java");
        removeClientButton = createButton("Remove Client", "Uninstall the Client");

        playNowButton.addActionListener(new PlayNowAction());
        discordButton.addActionListener(e -> openDiscord());
        removeJavaButton.addActionListener(e -> removeJava());
        removeClientButton.addActionListener(e -> removeClient());

        buttonPanel.add(playNowButton);
        buttonPanel.add(discordButton);
        buttonPanel.add(removeJavaButton);
        buttonPanel.add(removeClientButton);

        String text = !hasClient ? "'Download' to download the client."
                : outDated ? "'Update' to update the client." : "'Play Now' to start the game.";

        JLabel infoLabel = new JLabel("Welcome to PKS! Click " + text, SwingConstants.CENTER);
        infoLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        infoLabel.setForeground(Color.WHITE);
        buttonPanel.add(infoLabel);

        mainPanel.add(buttonPanel, BorderLayout.CENTER);
        frame.add(mainPanel);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static JButton createButton(String text, String tooltip) {
        JButton button = new JButton(text);
        customizeButton(button);
        button.setToolTipText(tooltip);
        return button;
    }

    private static void customizeButton(JButton button) {
        button.setBackground(new Color(20, 40, 80));
        button.setForeground(Color.BLACK);
        button.setFont(new Font("Arial", Font.BOLD, 14));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // These delays belong to the shared ToolTipManager, so each call reapplies the same
        // settings for every component.
        ToolTipManager.sharedInstance().setInitialDelay(0);
        ToolTipManager.sharedInstance().setDismissDelay(3000);

        button.addMouseListener(new MouseAdapter() {
            // Captured when the listener is created, after the dark blue background is set, so
            // leaving the button restores that colour.
            final Color originalColor = button.getBackground();
            final Color hoverColor = new Color(255, 215, 0);

            @Override
            public void mouseEntered(MouseEvent evt) {
                // Disabled buttons are left alone, so hovering cannot overwrite the red busy
                // colour set during a download.
                if (button.isEnabled()) {
                    button.setBackground(hoverColor);
                }
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                if (button.isEnabled()) {
                    button.setBackground(originalColor);
                }
            }
        });
    }

    /**
     * Runs the whole play sequence off the event thread so the window stays responsive while
     * unpacking, downloading and waiting on the launch.
     */
    private static class PlayNowAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() {
                    try {
                        if (!new File(JRE_UNPACKED).exists()) {
                            try {
                                unzipJre();
                            } catch (IOException ex) {
                                // Removes the partly unpacked folder; otherwise its existence
                                // would make the next click skip unpacking.
                                deleteDirectory(new File(JRE_UNPACKED));
                                throw ex;
                            }
                        }

                        File jarFile = new File(CLIENT_DOWNLOADED_PATH);

                        // Re-read rather than taken from LOCAL_VERSION, because an earlier click
                        // may have rewritten the version file.
                        int localVersion = jarFile.exists() ? getLocalVersion() : -1;

                        if (LATEST_VERSION > localVersion) {
                            // -1 (no jar or unreadable file) and 0 both read as Downloading; only
                            // a positive local version reads as Updating.
                            String label = localVersion > 0 ? "Updating Client..." : "Downloading Client...";

                            // doInBackground runs on a worker thread, so button changes are posted
                            // to the event thread.
                            SwingUtilities.invokeLater(() -> {
                                playNowButton.setText(label);
                                playNowButton.setEnabled(false);
                                playNowButton.setToolTipText(label);
                                playNowButton.setBackground(Color.RED);
                                removeJavaButton.setEnabled(false);
                                removeJavaButton.setBackground(Color.RED);
                                removeClientButton.setEnabled(false);
                                removeClientButton.setBackground(Color.RED);
                            });

                            if (!startDownload()) {
                                throw new IOException("Download failed. Check your connection.");
                            }
                        }

                        runJar();
                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage()));
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // Runs on the event thread after doInBackground returns, successful or not. It
                    // is reached only when runJar did not end the JVM.
                    playNowButton.setText(new File(CLIENT_DOWNLOADED_PATH).exists() ? "Play Now" : "Download Client");
                    for (JButton button : new JButton[]{playNowButton, removeJavaButton, removeClientButton}) {
                        button.setBackground(new Color(20, 40, 80));
                        button.setEnabled(true);
                    }
                }
            };
            worker.execute();
        }

    }

    /**
     * Folds I/O errors, including timeouts, into the same false result as a non-200 response.
     */
    private static boolean startDownload() {
        try {
            return downloadFile();
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns -1 when the file is missing, empty or not a number; a first line of " 7 " yields 7.
     */
    private static int getLocalVersion() {
        File versionFile = new File(USER_HOME + File.separator + LOCAL_VERSION_FILE);

        if (!versionFile.exists()) {
            return -1;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
            String versionLine = reader.readLine();
            if (versionLine != null) {
                return Integer.parseInt(versionLine.trim());
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return -1;
    }

    private static int getLatestVersion() throws IOException {
        // Only the first line is used, trimmed and parsed, so "12" gives 12; a non-numeric line
        // throws NumberFormatException to the caller.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(VERSION_URL).openStream()))) {
            return Integer.parseInt(reader.readLine().trim());
        }
    }

    private static boolean downloadFile() throws IOException {
        URL url = new URL(CLIENT_URL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestMethod("GET");
        // Each timeout is 5000 ms; exceeding either throws SocketTimeoutException, an IOException
        // that startDownload turns into false.
        httpConn.setConnectTimeout(5000);
        httpConn.setReadTimeout(5000);

        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = httpConn.getInputStream()) {
                File part = new File(CLIENT_DOWNLOADED_PATH + ".part");
                // Copying into a .part file first means an interrupted transfer never replaces the
                // existing jar; only a finished copy is moved over it.
                Files.copy(inputStream, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), new File(CLIENT_DOWNLOADED_PATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Written only after the move, so the file never names a version whose jar is not
                // in place; a swallowed write error leaves the old number, and the next click
                // downloads again.
                updateVersionFile(LATEST_VERSION);
            }
            return true;
        }
        return false;
    }

    private static void updateVersionFile(int version) {
        File versionFile = new File(USER_HOME + File.separator + LOCAL_VERSION_FILE);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile))) {
            writer.write(String.valueOf(version));
        } catch (IOException ignored) {
        }
    }

    private static void runJar() throws IOException, InterruptedException {
        // Assumes a Windows-style executable name inside the unpacked JRE.
        String javaExe = JRE_UNPACKED + File.separator + "bin" + File.separator + "java.exe";

        SwingUtilities.invokeLater(() -> {
            playNowButton.setText("Starting Client...");
            playNowButton.setEnabled(false);
        });

        // The client starts with a 1 GB heap and may grow to 2 GB.
        ProcessBuilder processBuilder = new ProcessBuilder(javaExe, "-Xmx2g", "-Xms1g", "-jar", CLIENT_DOWNLOADED_PATH);
        processBuilder.redirectErrorStream(true);
        // The child shares the launcher's standard streams instead of pipes, so nothing has to
        // drain its output.
        processBuilder.inheritIO();

        Process process = processBuilder.start();

        // Give the client a moment; if it is still running, the launcher is no longer needed
        Thread.sleep(3000);

        // A client that exits within the wait is treated as a failed start; done then restores the
        // buttons.
        if (process.isAlive()) {
            System.exit(0);
        } else {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Error starting the client."));
        }
    }

    private static void openDiscord() {
        try {
            Desktop.getDesktop().browse(new URI("https://discord.gg/INVITE_CODE"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error opening Discord: " + e.getMessage());
        }
    }

    private static void removeJava() {
        try {
            File jreFolder = new File(JRE_UNPACKED);
            if (jreFolder.exists()) {
                deleteDirectory(jreFolder);
                JOptionPane.showMessageDialog(null, "Java removed successfully.");
            } else {
                JOptionPane.showMessageDialog(null, "Java is not installed.");
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error removing Java: " + e.getMessage());
        }
    }

    private static void removeClient() {
        try {
            File clientJarFile = new File(CLIENT_DOWNLOADED_PATH);
            File versionFile = new File(USER_HOME + File.separator + LOCAL_VERSION_FILE);
            if (clientJarFile.exists()) {
                // The version file is removed only when the jar delete succeeds, so a failed
                // delete leaves both in place.
                if (clientJarFile.delete()) {
                    if (versionFile.exists()) {
                        versionFile.delete();
                    }
                    JOptionPane.showMessageDialog(null, "Client removed successfully.");
                } else {
                    JOptionPane.showMessageDialog(null, "Failed to remove the client.");
                }
            } else {
                JOptionPane.showMessageDialog(null, "Client was not found.");
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error removing client: " + e.getMessage());
        }
    }

    /**
     * Recurses depth first because File.delete cannot remove a non-empty directory; delete results
     * are ignored, so leftovers go unreported.
     */
    private static void deleteDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        directory.delete();
    }

    private static void unzipJre() throws IOException {
        String jreZipPath = "/libs/java.zip";

        InputStream inputStream = Launcher.class.getResourceAsStream(jreZipPath);
        if (inputStream == null) {
            throw new FileNotFoundException("JRE file not found inside the JAR: " + jreZipPath);
        }

        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Entry names are resolved under the JRE folder, so the archive's internal paths
                // become the folder layout.
                File newFile = new File(JRE_UNPACKED, entry.getName());
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Parents are created for files too, since an archive need not list a
                    // directory entry before the files inside it.
                    new File(newFile.getParent()).mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(newFile.toPath()))) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                    }
                    // Each extracted file is marked executable so the binaries under bin can be
                    // started where the flag matters.
                    newFile.setExecutable(true);
                }
                zipInputStream.closeEntry();
            }
        }
    }
}
