/*
 * Start and play cases shared by 001 and 003, which read the installed version only once as they
 * load. Each concrete subclass passes its own title and file names. The Discord invite and the
 * absence of remove confirmations are fixed here.
 */
package com.selroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Start and Play of 001 and 003, which read the installed version once as they load: 13 here
 * (see emptyHomeAndServerUp), so the cases vary the server's version.
 */
abstract class IntVersionLauncherTest extends AbstractLauncherTest {

    IntVersionLauncherTest(String title, String jarName, String versionName, String jreName) {
        // The false flag means remove() clicks and reads a single result dialog, with no
        // confirmation to answer first.
        super(title, jarName, versionName, jreName, "Discord", "https://discord.gg/INVITE_CODE", false);
    }

    @Test
    void startOffersDownloadUpdateOrPlayNow() throws Exception {
        // The home is empty here, so with no client jar the button offers a download.
        start();
        assertEquals("Download Client", playButton().getText());
        closeWindows();
        install("13");
        served = "14";
        start();
        assertEquals("Update Client", playButton().getText());
        closeWindows();
        served = "13";
        start();
        assertEquals("Play Now", playButton().getText());
    }

    @Test
    void playUnpacksJavaDownloadsTheClientAndStartsItWithThatJava() throws Exception {
        // The installed 14 jar has no Main-Class, so launching it fails with this dialog.
        assertEquals("Error starting the client.", playInstallsVersion14());
        assertTrue(Files.isExecutable(jre.resolve("bin").resolve("java.exe")));
    }

    @Test
    void playReplacesAnOlderClient() throws Exception {
        install("13");
        assertEquals("Error starting the client.", playInstallsVersion14());
    }

    @Override
    void waitForTheDownloadToFail() throws Exception {
        // These launchers report the failure in a dialog, which has to be answered before the
        // button is enabled again.
        assertEquals("Error: Download failed. Check your connection.", answer());
        waitFor("the play to end", () -> playButton().isEnabled());
    }
}
