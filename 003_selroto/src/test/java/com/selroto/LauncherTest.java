package com.selroto;

class LauncherTest extends IntVersionLauncherTest {

    LauncherTest() {
        super("PKS Launcher", "PKScape.jar", "pks-version.txt", "pks-jre");
    }
}
