/*
 * Downloads, updates and starts a game client jar kept in the user's home folder, behind a small
 * Swing window, using a Java runtime unpacked from a zip bundled inside the launcher jar. main
 * fetches the remote version text first, then the event thread builds the window and labels the
 * play button from two checks: whether a usable jar exists, and whether the remote version is
 * newer than the one recorded in a local text file. Pressing play starts a SwingWorker that
 * unpacks the runtime if its folder is missing, checks versions again and downloads into a ".part"
 * file. That file replaces the jar only after it passes validation; the worker then records the
 * version and launches the jar as a child process. The static buttons, progress bar and labels are
 * shared by all these steps, and the background thread changes them through
 * SwingUtilities.invokeLater.
 */
package com.selroto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.List;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class Launcher
{
    /**
     * True loads the icon as a classpath resource inside the launcher jar, where requireNonNull
     * throws if it is absent; false loads it from a path relative to the working directory.
     */
    public static boolean LIVE = true;
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * The existence of this folder alone is taken to mean the runtime is installed, which is why a
     * failed extraction deletes it again.
     */
    private static final String JRE_UNPACKED = USER_HOME + File.separator + "osv-jre";
    private static final String CLIENT_DOWNLOADED_PATH = USER_HOME + File.separator + "Dravos.jar";
    /**
     * A bare file name, resolved against the home folder by getLocalVersion, updateVersionFile and
     * removeClient.
     */
    private static final String LOCAL_VERSION_FILE = "dravos-version.txt";
    /**
     * Can be overridden with the download.url system property; both URLs below are built from it
     * when the class initialises, so the property must be set before then, for example on the
     * command line.
     */
    private static final String DOWNLOAD_URL = System.getProperty("download.url", "https://game.example/download");
    private static final String VERSION_URL = DOWNLOAD_URL + "/version.TXT";
    private static final String CLIENT_URL = DOWNLOAD_URL + "/Dravos.jar";
    /**
     * Assigned in createAndShowGUI; setUIBusy, the worker and downloadFile assume the window has
     * already been built.
     */
    private static JButton playNowButton, discordButton, removeJavaButton, removeClientButton;
    private static JProgressBar progressBar;
    private static JLabel statusLabel;
    private static JLabel versionLabel;


    public static void main(String[] args) throws IOException {

        // Fetched before the window exists so the first button label and version text can reflect
        // it.
        try
        {
            LATEST_VERSION = getLatestVersion();
        }
        catch (Exception ignored)
        {
            // "0" means unknown: compareVersions then finds no newer version, so an installed
            // client shows "Play Now" and no update text appears.
            LATEST_VERSION = "0";
        }

        // Swing components are built on the event dispatch thread rather than the main thread.
        SwingUtilities.invokeLater(Launcher::createAndShowGUI);

    }

    /**
     * Written by main and again by the worker after a successful refetch; downloadFile records it
     * into the version file, and done() reads it for the label.
     */
    public static String LATEST_VERSION = "0";


    private static void createAndShowGUI()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ignored) {}

        File jarFile = new File(CLIENT_DOWNLOADED_PATH);
        boolean hasClient = isUsableClientJar(jarFile);
        // The version file is consulted only when the jar passes validation; otherwise "" makes
        // the label read "Not installed".
        String localVersion = hasClient ? getLocalVersion() : "";
        // With latest "14" and local "13", 14 > 13 marks the client outdated; an empty local
        // version normalises to "0", so any positive latest version counts as newer.
        boolean outDated = compareVersions(LATEST_VERSION, localVersion) > 0;

        JFrame frame = new JFrame("Dravos Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(420, 460);
        frame.setResizable(false);
        // The same icon serves as the window icon and, scaled to 90×90, as the logo.
        ImageIcon icon = LIVE
                ? new ImageIcon(Objects.requireNonNull(Launcher.class.getResource("/libs/icon.PNG")))
                : new ImageIcon("libs/icon.PNG");
        frame.setIconImage(icon.getImage());

        // Main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(new Color(30, 30, 30));
        mainPanel.setLayout(new BorderLayout(0, 8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        // Title panel
        JPanel logoPanel = new JPanel();
        logoPanel.setBackground(new Color(30, 30, 30));

        Image scaled = icon.getImage().getScaledInstance(90, 90, Image.SCALE_SMOOTH);
        JLabel logoLabel = new JLabel(new ImageIcon(scaled));
        JLabel titleLabel = new JLabel("Dravos");
        titleLabel.setFont(new Font("Georgia", Font.BOLD, 28));
        titleLabel.setForeground(new Color(220, 180, 60));

        JPanel titlePanel = new JPanel();
        titlePanel.setBackground(new Color(30, 30, 30));
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.add(Box.createVerticalStrut(10));
        titlePanel.add(logoLabel);
        titlePanel.add(Box.createVerticalStrut(4));
        titlePanel.add(titleLabel);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        logoPanel.add(titlePanel);
        mainPanel.add(logoPanel, BorderLayout.NORTH);



        // Buttons
        JPanel buttonPanel = new JPanel();
        // Four rows, one per button, with 8 pixel gaps.
        buttonPanel.setLayout(new GridLayout(4, 1, 0, 8));
        buttonPanel.setBackground(new Color(30, 30, 30));

        // Three states: no usable jar, jar older than the remote version, or up to date.
        String playLabel = !hasClient ? "Download & Play" : (outDated ? "Update Client" : "Play Now");
        String playTip = !hasClient ? "Download the client and launch" : (outDated ? "Update to the latest version" : "Start playing!");
        playNowButton = createButton(playLabel, playTip, new Color(20, 120, 40));
        discordButton = createButton("Join Discord", "Join our Discord server", new Color(88, 101, 242));
        removeJavaButton = createButton("Remove Java", "Uninstall the bundled Java", new Color(60, 60, 60));
        removeClientButton = createButton("Remove Client", "Uninstall the client", new Color(60, 60, 60));

        playNowButton.addActionListener(new PlayNowAction());
        discordButton.addActionListener(e -> openDiscord());
        removeJavaButton.addActionListener(e -> removeJava());
        removeClientButton.addActionListener(e -> removeClient());

        buttonPanel.add(playNowButton);
        buttonPanel.add(discordButton);
        buttonPanel.add(removeJavaButton);
        buttonPanel.add(removeClientButton);

        mainPanel.add(buttonPanel, BorderLayout.CENTER);

        // Bottom panel
        JPanel bottomPanel = new JPanel();
        bottomPanel.setBackground(new Color(30, 30, 30));
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));

        versionLabel = new JLabel(getVersionDisplayText(localVersion, LATEST_VERSION, outDated), SwingConstants.CENTER);
        versionLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        versionLabel.setForeground(new Color(200, 200, 200));
        versionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Hidden until the worker needs it; it is indeterminate while unzipping and shows a
        // percentage during a download.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setForeground(new Color(220, 180, 60));
        progressBar.setBackground(new Color(50, 50, 50));
        progressBar.setString("");
        progressBar.setVisible(false);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        statusLabel = new JLabel("Ready.", SwingConstants.CENTER);
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        statusLabel.setForeground(new Color(170, 170, 170));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        bottomPanel.add(Box.createVerticalStrut(4));
        bottomPanel.add(versionLabel);
        bottomPanel.add(Box.createVerticalStrut(2));
        bottomPanel.add(progressBar);
        bottomPanel.add(Box.createVerticalStrut(4));
        bottomPanel.add(statusLabel);

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        frame.add(mainPanel);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Builds a flat coloured button whose background brightens while the pointer is over it.
     */
    private static JButton createButton(String text, String tooltip, Color bg)
    {
        JButton button = new JButton(text);
        button.setBackground(bg);
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.BOLD, 13));
        button.setFocusPainted(false);
        button.setOpaque(true);
        button.setBorderPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setToolTipText(tooltip);
        // These delays are set on the shared ToolTipManager, so they apply to every tooltip in the
        // process; each call sets the same values again.
        ToolTipManager.sharedInstance().setInitialDelay(0);
        ToolTipManager.sharedInstance().setDismissDelay(3000);
        final Color hover = bg.brighter();
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent evt) {
                // The enabled check stops disabled buttons from changing colour on hover.
                if (button.isEnabled()) button.setBackground(hover);
            }
            @Override public void mouseExited(MouseEvent evt) {
                if (button.isEnabled()) button.setBackground(bg);
            }
        });
        return button;
    }


    /**
     * Each click creates and starts a new worker; the buttons are disabled once extraction or
     * download begins, and runJar disables the play button.
     */
    private static class PlayNowAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>()
            {
                @Override
                protected Void doInBackground()
                {
                    try
                    {
                        // Extraction happens only once, because the check here depends only on the
                        // folder's existence.
                        if (!new File(JRE_UNPACKED).exists())
                        {
                            SwingUtilities.invokeLater(() -> {
                                setUIBusy(true);
                                statusLabel.setText("Extracting Java runtime...");
                                progressBar.setIndeterminate(true);
                                progressBar.setString("Extracting JRE...");
                                progressBar.setVisible(true);
                            });
                            try
                            {
                                unzipJre();
                            }
                            catch (IOException ex)
                            {
                                // Removing the partial folder makes the next attempt extract
                                // again, instead of treating a broken runtime as installed.
                                deleteDirectory(new File(JRE_UNPACKED));
                                throw ex;
                            }
                        }

                        // Checked again because the client may have been removed, or a download
                        // may have completed, since the window was built.
                        File jarFile = new File(CLIENT_DOWNLOADED_PATH);
                        boolean hasClient = isUsableClientJar(jarFile);
                        String localVersion = hasClient ? getLocalVersion() : "";
                        String latestVersion = LATEST_VERSION;

                        // Refetching picks up a release published while the window was open; on
                        // failure the value from startup is kept.
                        try
                        {
                            latestVersion = getLatestVersion();
                            LATEST_VERSION = latestVersion;
                        }
                        catch (Exception ignored) {}

                        if (!hasClient || compareVersions(latestVersion, localVersion) > 0)
                        {
                            final String label = hasClient ? "Updating Client..." : "Downloading Client...";
                            SwingUtilities.invokeLater(() -> {
                                setUIBusy(true);
                                playNowButton.setText(label);
                                statusLabel.setText(label);
                                progressBar.setIndeterminate(false);
                                progressBar.setValue(0);
                                progressBar.setString("0%");
                                progressBar.setVisible(true);
                            });

                            // False covers a non-200 response, any IOException, or a file that
                            // fails validation; returning null skips the launch, but done() still
                            // runs.
                            if (!startDownload())
                            {
                                SwingUtilities.invokeLater(() ->
                                        statusLabel.setText("Download failed. Check your connection."));
                                return null;
                            }
                        }

                        SwingUtilities.invokeLater(() -> {
                            statusLabel.setText("Launching...");
                            progressBar.setVisible(false);
                        });
                        // runJar either ends this JVM when the child process survives its first
                        // five seconds, or shows the tail of the client log and returns.
                        runJar();

                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> {
                            setUIBusy(false);
                            statusLabel.setText("Error: " + ex.getMessage());
                            progressBar.setVisible(false);
                        });
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage()));
                    }
                    return null;
                }

                // Runs on the event thread after doInBackground returns, including after a failed
                // launch; it reads the version file again so the label shows any version just
                // written.
                @Override
                protected void done()
                {
                    setUIBusy(false);
                    playNowButton.setText("Play Now");
                    progressBar.setVisible(false);

                    String localVer  = getLocalVersion();
                    boolean isOutDated = compareVersions(LATEST_VERSION, localVer) > 0;
                    SwingUtilities.invokeLater(() ->
                            versionLabel.setText(getVersionDisplayText(localVer, LATEST_VERSION, isOutDated)));
                }
            };
            worker.execute();
        }
    }


    private static void setUIBusy(boolean busy)
    {
        playNowButton.setEnabled(!busy);
        discordButton.setEnabled(!busy);
        removeJavaButton.setEnabled(!busy);
        removeClientButton.setEnabled(!busy);
    }

    /**
     * Turns I/O failures into false so the worker has a single failure path.
     */
    private static boolean startDownload()
    {
        try
        {
            return downloadFile();
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Only the first line is read; a missing file, an empty file or a read error gives "", while a
     * blank first line normalises to "0".
     */
    private static String getLocalVersion()
    {
        File versionFile = new File(USER_HOME + File.separator + LOCAL_VERSION_FILE);
        if (!versionFile.exists())
        {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
            String line = reader.readLine();
            if (line != null)
            {
                return normalizeVersion(line);
            }
        } catch (IOException ignored) {}
        return "";
    }

    /**
     * An empty response gives a null line, which normalizeVersion turns into "0".
     */
    private static String getLatestVersion() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(VERSION_URL).openStream()))) {
            return normalizeVersion(reader.readLine());
        }
    }

    private static boolean downloadFile() throws IOException {
        URL url = new URL(CLIENT_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(15000);

        // This is -1 when the server sends no length, and progress updates are then skipped.
        int contentLength = conn.getContentLength();

        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

        File dest = new File(CLIENT_DOWNLOADED_PATH);
        // Writing into a separate file means a failed or partial download leaves the existing jar
        // as it was.
        File part = new File(CLIENT_DOWNLOADED_PATH + ".part");
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream fos = new FileOutputStream(part)) {
            byte[] buf = new byte[8192];
            int n;
            long downloaded = 0;
            while ((n = in.read(buf)) != -1) {
                fos.write(buf, 0, n);
                downloaded += n;
                if (contentLength > 0) {
                    // Example: 5,242,880 of 20,971,520 bytes gives pct 25 and "5 MB / 20 MB";
                    // downloaded is a long, so multiplying by 100 cannot overflow.
                    final int pct = (int)(downloaded * 100 / contentLength);
                    final long dlMb = downloaded / 1048576;
                    final long totalMb = contentLength / 1048576;
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(pct);
                        progressBar.setString(dlMb + " MB / " + totalMb + " MB");
                        statusLabel.setText("Downloading... " + pct + "%");
                    });
                }
            }
        }

        // Validated before the move, so the real path only ever receives a jar containing the
        // expected classes.
        if (!isUsableClientJar(part)) {
            part.delete();
            return false;
        }
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Records LATEST_VERSION, which may be the value the worker has just refetched.
        updateVersionFile(LATEST_VERSION);
        return true;
    }

    /**
     * Overwrites the file with the single version string and no line break; write errors are
     * ignored.
     */
    private static void updateVersionFile(String version)
    {
        File versionFile = new File(USER_HOME + File.separator + LOCAL_VERSION_FILE);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile)))
        {
            writer.write(version);
        }
        catch (IOException ignored) {}
    }

    /**
     * Examples: " v1.2 " gives "1.2", "V" gives "0", and null or blank input gives "0".
     */
    private static String normalizeVersion(String version)
    {
        if (version == null) return "0";

        String normalized = version.trim();
        if (normalized.startsWith("v") || normalized.startsWith("V"))
        {
            normalized = normalized.substring(1).trim();
        }
        return normalized.isEmpty() ? "0" : normalized;
    }

    // "13" -> "1.3"
    private static String formatDisplayVersion(String raw) {
        // Only whole numbers are split: 105 gives "10.5" and 7 gives "0.7"; anything
        // Integer.parseInt rejects, such as "1.3", is returned as it is.
        try {
            int v = Integer.parseInt(raw.trim());
            return (v / 10) + "." + (v % 10);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    private static String getVersionDisplayText(String localVersion, String latestVersion, boolean isOutDated)
    {
        String display = "Version: " + (localVersion.isEmpty() ? "Not installed" : formatDisplayVersion(localVersion));
        // A latest version of "0" means it is unknown, so no update text is added.
        if (isOutDated && !latestVersion.equals("0"))
        {
            display += " | Update Available: " + formatDisplayVersion(latestVersion);
        }
        return display;
    }

    /**
     * Returns negative, zero or positive like compareTo, comparing dotted parts as integers with
     * missing parts counted as 0: "1.2" equals "1.2.0", and "1.10" is newer than "1.9" because 10
     * > 9.
     */
    private static int compareVersions(String left, String right)
    {
        String[] leftParts = normalizeVersion(left).split("\\.");
        String[] rightParts = normalizeVersion(right).split("\\.");

        int length = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < length; index++)
        {
            int leftValue = index < leftParts.length ? parseVersionPart(leftParts[index]) : 0;
            int rightValue = index < rightParts.length ? parseVersionPart(rightParts[index]) : 0;

            if (leftValue != rightValue)
            {
                return Integer.compare(leftValue, rightValue);
            }
        }

        return 0;
    }

    private static int parseVersionPart(String versionPart) {
        try {
            return Integer.parseInt(versionPart.trim());
        } catch (NumberFormatException ignored) {
            // A part that is not a number counts as 0, so "1.beta" compares equal to "1.0".
            return 0;
        }
    }

    /**
     * A jar counts as usable only if it is non-empty, opens as a jar, and holds both listed class
     * entries; an unreadable file gives false.
     */
    private static boolean isUsableClientJar(File jarFile) {
        if (!jarFile.exists() || jarFile.length() == 0) return false;
        try (JarFile jar = new JarFile(jarFile)) {
            return jar.getEntry("com/selroto/Client.class") != null
                    && jar.getEntry("net/runelite/client/RuneLite.class") != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void runJar() throws IOException, InterruptedException
    {
        // The launch uses the unpacked runtime rather than the Java running the launcher.
        String javaExe = JRE_UNPACKED + File.separator + "bin" + File.separator + "java.exe";
        SwingUtilities.invokeLater(() -> {
            playNowButton.setText("Starting...");
            playNowButton.setEnabled(false);
        });

        File logFile = new File(USER_HOME, "dravos-client.log");
        // The --add-opens flags give code on the classpath reflective access to these JDK
        // packages; the heap starts at 1 GB and may grow to 2 GB.
        ProcessBuilder pb = new ProcessBuilder(
                javaExe,
                "-Xmx2g",
                "-Xms1g",
                "--add-opens=java.desktop/javax.swing=ALL-UNNAMED",
                "--add-opens=java.desktop/javax.swing.plaf.basic=ALL-UNNAMED",
                "--add-opens=java.desktop/sun.swing=ALL-UNNAMED",
                "--add-opens=java.desktop/java.awt=ALL-UNNAMED",
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "--add-opens=java.desktop/sun.awt=ALL-UNNAMED",
                "--add-opens=java.base/java.util=ALL-UNNAMED",
                "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-jar",
                CLIENT_DOWNLOADED_PATH
        );
        // stdout and stderr are merged into the log file, which ProcessBuilder truncates on each
        // launch.
        pb.redirectErrorStream(true);
        pb.redirectOutput(logFile);

        Process process = pb.start();
        // A client that is still alive after five seconds is taken as started, and the launcher
        // exits while the child keeps running.
        Thread.sleep(5000);

        if (process.isAlive()) {
            System.exit(0);
        } else {
            String errorDetail = "";
            try {
                List<String> lines = Files.readAllLines(logFile.toPath());
                int start = Math.max(0, lines.size() - 20);
                errorDetail = "\n\nLog (" + logFile.getAbsolutePath() + "):\n"
                        + String.join("\n", lines.subList(start, lines.size()));
            } catch (Exception ignored) {}
            String message = "Failed to start the client. Check " + logFile.getAbsolutePath() + errorDetail;
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message));
        }
    }

    private static void openDiscord() {
        try {
            // On failure, such as when Desktop browsing is not supported on the platform, the
            // error goes into a dialog.
            Desktop.getDesktop().browse(new URI("https://discord.gg/example"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error opening Discord: " + e.getMessage());
        }
    }

    /**
     * Runs on the event thread from its button listener and asks for confirmation before deleting
     * the runtime folder.
     */
    private static void removeJava() {
        int confirm = JOptionPane.showConfirmDialog(null, "Remove bundled Java?", "Confirm", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;

        File jreFolder = new File(JRE_UNPACKED);
        if (jreFolder.exists()) {
            deleteDirectory(jreFolder);
            JOptionPane.showMessageDialog(null, "Java removed successfully.");
        } else {
            JOptionPane.showMessageDialog(null, "Java is not installed.");
        }
    }

    private static void removeClient() {
        int confirm = JOptionPane.showConfirmDialog(null, "Remove the Dravos client?", "Confirm", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;

        File clientJar = new File(CLIENT_DOWNLOADED_PATH);
        File versionFile = new File(USER_HOME + File.separator + LOCAL_VERSION_FILE);

        // The version file is deleted only after the jar delete succeeds, so a kept jar keeps its
        // recorded version.
        if (clientJar.exists()) {
            if (clientJar.delete()) {
                if (versionFile.exists()) versionFile.delete();
                JOptionPane.showMessageDialog(null, "Client removed successfully.");
            } else {
                JOptionPane.showMessageDialog(null, "Failed to remove the client.");
            }
        } else {
            JOptionPane.showMessageDialog(null, "Client was not found.");
        }
    }

    /**
     * Deletes depth-first because File.delete cannot remove a non-empty directory; listFiles
     * returns null on an I/O error, and delete results are not checked.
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

    /**
     * Streams the bundled zip entry by entry, resolving each name under the runtime folder.
     */
    private static void unzipJre() throws IOException {
        InputStream inputStream = Launcher.class.getResourceAsStream("/libs/java.zip");
        if (inputStream == null) throw new FileNotFoundException("JRE not found inside launcher JAR.");
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File newFile = new File(JRE_UNPACKED, entry.getName());
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Parent folders are created here as well, because a zip may list files
                    // before, or without, their directory entries.
                    new File(newFile.getParent()).mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(newFile.toPath()))) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zip.read(buffer)) > 0) bos.write(buffer, 0, len);
                    }
                    // Every extracted file is marked executable so the runtime's binaries can run
                    // on systems that use execute permissions.
                    newFile.setExecutable(true);
                }
                zip.closeEntry();
            }
        }
    }
}
