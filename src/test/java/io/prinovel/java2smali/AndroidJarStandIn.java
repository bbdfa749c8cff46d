// Stand-in for the Android SDK's android.jar, which can't be had here: a jar of the running JDK's
// own java.base classes, read through the jrt file system. Tests give it as the boot class path
// (the library that R8 and javac resolve java.* against).
package io.prinovel.java2smali;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;

final class AndroidJarStandIn {

    private static File jar;

    private AndroidJarStandIn() { }

    /** Writes the jar once per test run and returns it. */
    static synchronized File get() throws IOException {
        if (jar != null) {
            return jar;
        }
        File out = File.createTempFile("android-standin", ".jar");
        out.deleteOnExit();
        Java2SmaliTest.jar(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base"), out);
        jar = out;
        return jar;
    }
}
