// Stand-in for the Android SDK's android.jar, which can't be had here: a jar of the running JDK's
// own java.base classes, read through the jrt file system. Tests give it as the boot class path
// (the library that R8 and javac resolve java.* against).
package io.prinovel.java2smali;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        Path base = jrt.getPath("/modules/java.base");
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(base)) {
            classes = walk.filter(p -> p.toString().endsWith(".class"))
                    .filter(p -> !p.getFileName().toString().equals("module-info.class"))
                    .collect(Collectors.toList());
        }
        try (JarOutputStream zip = new JarOutputStream(Files.newOutputStream(out.toPath()))) {
            for (Path p : classes) {
                zip.putNextEntry(new JarEntry(base.relativize(p).toString()));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
        jar = out;
        return jar;
    }
}
