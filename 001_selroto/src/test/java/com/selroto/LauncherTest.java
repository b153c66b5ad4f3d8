/*
 * Runs the shared integer-version launcher tests against the OSV launcher's files.
 */
package com.selroto;

class LauncherTest extends IntVersionLauncherTest {

    LauncherTest() {
        super("OSV Launcher", "OSVeldahar.jar", "osv-version.txt", "osv-jre");
    }
}
