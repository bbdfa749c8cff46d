/*
 * Robolectric tests that drive the asynchronous Java2Smali converter end to end, from .java
 * sources to .smali files. The run helper registers status, finish and error listeners and then
 * starts a run. It pumps the main looper until finish or error arrives, and then waits for the
 * worker threads to end, so one converter can be started again. The write and jar helpers build
 * source trees and library jars on disk, and DexCompilerTest shares them. The tests cover the
 * order of statuses, temp folder handling, D8 and R8 options, partial runs, class path jars,
 * failures and a repeated start.
 */
package io.prinovel.java2smali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.prinovel.java2smali.enums.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Java2SmaliTest {

    /**
     * One shared source; twice spans two statements, so a debug build emits .line entries for it,
     * which the D8 release test looks for.
     */
    static final String TWICE = "package p.a;\npublic class A {\n    public static int twice(int x) {\n"
            + "        int y = x * 2;\n        return y;\n    }\n}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The default temp folder is created under this context's external files dir, which the first
     * test scans for leftover temp_ folders.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What one run reported: statuses on the worker thread, finish or error on the main looper. */
    static final class Result {
        /**
         * Synchronized lists, since the status listener runs on the worker thread while the test
         * thread reads them; finished and error are set by main-looper callbacks, which
         * Robolectric runs on the test thread during idle().
         */
        final List<Status> statuses = Collections.synchronizedList(new ArrayList<>());
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());
        File finished;
        Exception error;
    }

    /**
     * Creates missing parent folders and overwrites any existing file, so tests can call it on
     * fresh paths under a temp root.
     */
    static File write(File root, String path, String code) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), code);
        return f;
    }

    /** Jars every file under root (a folder or a jrt module) but module-info.class into target. */
    static File jar(Path root, File target) throws IOException {
        // Files.walk holds open directory handles, so its stream is closed together with the jar
        // stream.
        try (JarOutputStream zip = new JarOutputStream(Files.newOutputStream(target.toPath()));
             Stream<Path> walk = Files.walk(root)) {
            // The stream is cast to Iterable so the checked IOException from Files.copy can pass
            // through a plain for-each loop.
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)
                    .filter(f -> !f.getFileName().toString().equals("module-info.class"))::iterator) {
                // Entry names are relative to root with '/' separators, as jar entries need, so
                // under root/p/a/A.class the entry becomes p/a/A.class.
                zip.putNextEntry(new JarEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
        return target;
    }

    private static Result run(Java2Smali converter, Consumer<Java2Smali> start) throws InterruptedException {
        Result r = new Result();
        converter.setOnStatusListener((status, message) -> {
            // A callback with a null status still records its message, so messages can be longer
            // than statuses.
            if (status != null) r.statuses.add(status);
            r.messages.add(message);
        });
        converter.setOnFinishListener(dir -> r.finished = dir);
        converter.setOnErrorListener(e -> r.error = e);
        start.accept(converter);
        // A three-minute limit, since a run compiles, dexes and disassembles for real; the assert
        // fails the test once it passes.
        long deadline = System.currentTimeMillis() + 180_000;
        while (r.finished == null && r.error == null) {
            assertTrue("no callback in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Runs callbacks posted to the main looper; without this, finished and error are never
            // set and the loop would spin until the deadline.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The worker clears its running flag after posting the callback: let it end before another start.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads from earlier runs have already ended, so join returns at once for them.
            if (t.getName().startsWith("Java2Smali-Worker")) t.join();
        }
        return r;
    }

    /**
     * Builds a converter from the sources and output folder only; the fourth argument is passed as
     * null.
     */
    private Java2Smali converter(File out, File... sources) {
        return new Java2Smali(context, sources, out, null);
    }

    @Test
    public void startConvertsFoldersAndFilesWithD8AndRemovesDefaultTempFolder() throws Exception {
        File src = tmp.newFolder("src");
        write(src, "p/a/A.java", TWICE);
        write(src, "p/b/B.java", "package p.b;\npublic class B { int f() { return p.a.A.twice(2); } }\n");
        File single = write(tmp.newFolder("single"), "C.java", "public class C { }\n");
        File out = new File(tmp.getRoot(), "out");

        Result r = run(converter(out, src, single), Java2Smali::start);

        assertNull(r.error);
        assertEquals(out, r.finished);
        assertTrue(new File(out, "p/a/A.smali").isFile());
        assertTrue(new File(out, "p/b/B.smali").isFile());
        assertTrue(new File(out, "C.smali").isFile());
        assertEquals(List.of(Status.STARTING, Status.COMPILING, Status.DEXING, Status.BAKSMALI,
                Status.CLEANING, Status.FINISHED), r.statuses);
        assertTrue(r.messages.stream().anyMatch(m -> m.startsWith("[I] Temp folder not set")));
        File[] left = context.getExternalFilesDir(null).listFiles((d, name) -> name.startsWith("temp_"));
        assertEquals(0, left.length);
    }

    @Test
    public void d8ReleaseModeDropsLineNumbers() throws Exception {
        File src = write(tmp.newFolder("src"), "p/a/A.java", TWICE);
        File out = new File(tmp.getRoot(), "out");
        Java2Smali converter = converter(out, src);
        converter.setTempFolder(tmp.newFolder("temp"));

        converter.useR8(false, true, false, null);
        run(converter, Java2Smali::start);
        assertFalse(twiceSmali(out).contains(".line"));

        converter.useR8(false, false, false, null);
        run(converter, Java2Smali::start);
        assertTrue(twiceSmali(out).contains(".line"));
    }

    private static String twiceSmali(File out) throws IOException {
        // If the method is missing, start is -1 and substring throws, which fails the test.
        String smali = Files.readString(new File(out, "p/a/A.smali").toPath());
        int start = smali.indexOf(".method public static twice");
        return smali.substring(start, smali.indexOf(".end method", start));
    }

    @Test
    public void startUntilStopsAfterEachStageAndKeepsTempFolder() throws Exception {
        File src = write(tmp.newFolder("src"), "p/a/A.java", TWICE);
        File out = new File(tmp.getRoot(), "out");
        File temp = tmp.newFolder("temp");
        Java2Smali converter = converter(out, src);
        converter.setTempFolder(temp);
        File smali = new File(out, "p/a/A.smali");

        Result r = run(converter, Java2Smali::startUntilCompiling);
        assertEquals(List.of(Status.STARTING, Status.COMPILING, Status.FINISHED), r.statuses);
        assertTrue(new File(temp, "p/a/A.class").isFile());
        assertFalse(new File(temp, "classes.dex").exists());
        assertFalse(smali.exists());

        run(converter, Java2Smali::startUntilDexing);
        assertTrue(new File(temp, "classes.dex").isFile());
        assertFalse(smali.exists());

        r = run(converter, Java2Smali::startUntilBackSmali);
        assertEquals(List.of(Status.STARTING, Status.COMPILING, Status.DEXING, Status.BAKSMALI,
                Status.FINISHED), r.statuses);
        assertTrue(smali.isFile());
        assertTrue(new File(temp, "classes.dex").isFile());
    }

    @Test
    public void r8ShrinksOnlyWithMinification() throws Exception {
        File src = tmp.newFolder("src");
        write(src, "p/Keep.java", "package p;\npublic class Keep { public static void main(String[] a) { } }\n");
        write(src, "p/Other.java", "package p;\npublic class Other { }\n");
        File rules = write(tmp.getRoot(), "rules.pro", "-keep class p.Keep { *; }\n");
        File out = new File(tmp.getRoot(), "out");
        Java2Smali converter = converter(out, src);
        converter.setTempFolder(tmp.newFolder("temp"));
        converter.setBootClassPath(AndroidJarStandIn.get());

        converter.useR8(true, true, true, rules);
        Result r = run(converter, Java2Smali::start);
        assertNull(r.error);
        assertTrue(new File(out, "p/Keep.smali").isFile());
        assertFalse(new File(out, "p/Other.smali").exists());

        converter.useR8(true, true, false, null);
        r = run(converter, Java2Smali::start);
        assertNull(r.error);
        assertTrue(new File(out, "p/Keep.smali").isFile());
        assertTrue(new File(out, "p/Other.smali").isFile());
    }

    @Test
    public void r8WithoutLibraryJarFails() throws Exception {
        File src = write(tmp.newFolder("src"), "p/a/A.java", TWICE);
        Java2Smali converter = converter(new File(tmp.getRoot(), "out"), src);
        converter.setTempFolder(tmp.newFolder("temp"));
        converter.useR8(true, true, false, null);

        Result r = run(converter, Java2Smali::start);

        assertNull(r.finished);
        assertEquals("Dexing failed", r.error.getMessage());
        assertEquals(Status.ERROR, r.statuses.get(r.statuses.size() - 1));
    }

    @Test
    public void classPathFolderJarsAreCompiledAgainstAndDexedAndOtherEntriesSkipped() throws Exception {
        File libClasses = tmp.newFolder("libClasses");
        DexCompiler.compileJavaWithJavac(
                List.of(write(tmp.newFolder("libSrc"), "lib/Lib.java",
                        "package lib;\npublic class Lib { public static int one() { return 1; } }\n")),
                List.of(), List.of(), libClasses);
        File libs = tmp.newFolder("libs");
        jar(libClasses.toPath(), new File(libs, "lib.jar"));
        File notAJar = write(tmp.getRoot(), "notes.txt", "not a jar");
        File src = write(tmp.newFolder("src"), "p/UsesLib.java",
                "package p;\npublic class UsesLib { int f() { return lib.Lib.one(); } }\n");
        File out = new File(tmp.getRoot(), "out");
        Java2Smali converter = converter(out, src);
        converter.setTempFolder(tmp.newFolder("temp"));
        converter.setClassPath(libs, notAJar);

        Result r = run(converter, Java2Smali::start);

        assertNull(r.error);
        assertTrue(new File(out, "p/UsesLib.smali").isFile());
        assertTrue(new File(out, "lib/Lib.smali").isFile());
        assertTrue(r.messages.contains("[W] Ignoring invalid jar file: " + notAJar));
    }

    @Test
    public void missingSourcesOrOutputFolderEndInError() throws Exception {
        Java2Smali noSources = new Java2Smali(context);
        noSources.setOutputFolder(new File(tmp.getRoot(), "out"));
        Java2Smali noOutput = new Java2Smali(context);
        noOutput.setSourceFiles(write(tmp.newFolder("src"), "C.java", "public class C { }\n"));

        for (Java2Smali converter : List.of(noSources, noOutput)) {
            Result r = run(converter, Java2Smali::start);
            assertNull(r.finished);
            assertTrue(r.error instanceof IllegalArgumentException);
            assertEquals(List.of(Status.STARTING, Status.ERROR), r.statuses);
        }
    }

    @Test
    public void javacFailureCarriesDiagnostic() throws Exception {
        File src = write(tmp.newFolder("src"), "Bad.java", "public class Bad { int x = ; }\n");
        Java2Smali converter = converter(new File(tmp.getRoot(), "out"), src);
        converter.setTempFolder(tmp.newFolder("temp"));

        Result r = run(converter, Java2Smali::start);

        assertNull(r.finished);
        assertTrue(r.error.getMessage().startsWith("javac failed"));
        assertTrue(r.error.getMessage().contains("ERROR: ") && r.error.getMessage().contains("Bad.java"));
    }

    @Test
    public void secondStartWhileRunningIsIgnored() throws Exception {
        File src = write(tmp.newFolder("src"), "C.java", "public class C { }\n");
        Java2Smali converter = converter(new File(tmp.getRoot(), "out"), src);
        converter.setTempFolder(tmp.newFolder("temp"));

        Result r = run(converter, c -> {
            c.start();
            c.start();
        });

        assertNull(r.error);
        assertEquals(1, Collections.frequency(r.statuses, Status.STARTING));
    }
}
