/*
 * Runs the shared launcher tests against the Dravos launcher and adds the cases where it differs
 * from the other two launchers. Start shows a "Version:" label built from the installed and served
 * versions. When play fails to start the client, the message carries java's own error text. A
 * downloaded jar without the RuneLite class is refused. Answering No to either remove confirmation
 * deletes nothing.
 */
package com.selroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LauncherTest extends AbstractLauncherTest {

    LauncherTest() {
        // With confirms set to true, the base remove() first answers a Yes/No confirmation and
        // then reads the result message.
        super("Dravos Launcher", "Dravos.jar", "dravos-version.txt", "osv-jre",
                "Join Discord", "https://discord.gg/example", true);
    }

    /**
     * Searches every nested JLabel of the window and returns the first text with the prefix; if
     * none matches, orElseThrow fails the test.
     */
    private String label(String prefix) {
        return find(frame, JLabel.class).stream().map(JLabel::getText)
                .filter(text -> text != null && text.startsWith(prefix)).findFirst().orElseThrow();
    }

    @Test
    void startShowsThePlayButtonAndTheVersionsFromServerAndInstalledClient() throws Exception {
        // The home is empty and the server serves "13", so nothing is installed and 1.3 is
        // offered; a served "14" shows as 1.4.
        start();
        assertEquals("Download & Play", playButton().getText());
        assertEquals("Version: Not installed | Update Available: 1.3", label("Version: "));
        closeWindows();
        install("13");
        served = "14";
        start();
        assertEquals("Update Client", playButton().getText());
        assertEquals("Version: 1.3 | Update Available: 1.4", label("Version: "));
        closeWindows();
        served = "13";
        start();
        assertEquals("Play Now", playButton().getText());
        assertEquals("Version: 1.3", label("Version: "));
        closeWindows();
        // The version file is read again at each start, so the freshly written 12 shows as 1.2.
        install("12");
        // With no server to ask, the label drops the update part and the button still offers Play
        // Now.
        stopServer();
        start();
        assertEquals("Play Now", playButton().getText());
        assertEquals("Version: 1.2", label("Version: "));
    }

    @Test
    void playUnpacksJavaDownloadsTheClientAndStartsItWithThatJava() throws Exception {
        // The served jar has no Main-Class, so java refuses to run it, and its "no main manifest
        // attribute" text reaches the message.
        String message = playInstallsVersion14();
        assertTrue(message.startsWith("Failed to start the client."), message);
        assertTrue(message.contains("no main manifest attribute"), message);
        assertTrue(Files.isExecutable(jre.resolve("bin").resolve("java.exe")));
    }

    @Test
    void playReplacesAnOlderClient() throws Exception {
        install("13");
        assertTrue(playInstallsVersion14().startsWith("Failed to start the client."));
    }

    @Override
    void waitForTheDownloadToFail() throws Exception {
        // Here the failure is shown on a label starting with "Download", not in a dialog, so the
        // test waits for play to end before reading it.
        waitForPlayToEnd();
        assertEquals("Download failed. Check your connection.", label("Download"));
    }

    @Test
    void updateKeepsTheInstalledClientWhenTheDownloadIsUnusable() throws Exception {
        install("13");
        served = "14";
        // Lacking the RuneLite class, this jar is treated as unusable, so the installed 13 jar and
        // its version file must stay unchanged.
        servedJar = jar(CLIENT_CLASS);
        start();
        playFailsToDownload();
    }

    @Test
    void removeAnsweredNoKeepsJavaAndTheClient() throws Exception {
        install("13");
        // A bin folder makes the runtime count as installed, so Remove Java asks for confirmation.
        Files.createDirectories(jre.resolve("bin"));
        start();
        click(button("Remove Java"));
        // Answering No removes nothing, and no result dialog follows.
        assertEquals("Remove bundled Java?", answer(JOptionPane.NO_OPTION));
        click(button("Remove Client"));
        assertEquals("Remove the Dravos client?", answer(JOptionPane.NO_OPTION));
        SwingUtilities.invokeAndWait(() -> { }); // lets the click end
        assertTrue(Files.exists(jre));
        assertTrue(Files.exists(clientJar));
        assertTrue(Files.exists(versionFile));
    }
}
