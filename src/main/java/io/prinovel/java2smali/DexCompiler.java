package io.prinovel.java2smali;

import com.android.tools.r8.CompilationFailedException;
import com.android.tools.r8.CompilationMode;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.OutputMode;
import com.android.tools.r8.R8;
import com.android.tools.r8.R8Command;
import com.android.tools.r8.origin.Origin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * JDK-only utility to compile .java -> .class (javac) and .class -> .dex (D8),
 * including shrinking/obfuscation/optimization (R8).
 *
 * Notes:
 * - No argument parsing (paths are hard-coded or passed directly to methods).
 * - Uses ToolProvider.getSystemJavaCompiler() to locate javac.
 * - Uses com.android.tools.r8 APIs for D8 compilation and R8 processing.
 * - On Android we avoid forcing -release and instead pass -source/-target 8.
 */
public class DexCompiler {

    /**
     * Compile Java sources to .class files with javac (programmatically).
     *
     * @param sources list of .java source files
     * @param bootClasspath boot classpath entries (e.g., Android SDK platform jars) (may be empty)
     * @param classpath classpath entries (libraries, other jars) (may be empty)
     * @param classesOutDir directory to place compiled .class files
     */
    public static void compileJavaWithJavac(List<File> sources,
                                           List<File> bootClasspath,
                                           List<File> classpath,
                                           File classesOutDir) {
        // mkdirs also creates missing parents. Its false result counts as failure only when the
        // path did not already exist.
        if (!classesOutDir.exists() && !classesOutDir.mkdirs()) {
            throw new RuntimeException("Cannot create classes dir: " + classesOutDir);
        }

        // Attempt to obtain system compiler first
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        // If system compiler not found, try to load embedded javac via reflection
        if (compiler == null) {
            try {
                // Fallback used when the runtime has no system compiler. Any failure here (class
                // absent, no no-arg constructor, wrong type on cast) becomes one
                // IllegalStateException that keeps the cause.
                Class<?> javacToolClass = Class.forName("com.sun.tools.javac.api.JavacTool");
                compiler = (JavaCompiler) javacToolClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("No Java compiler available (embedded javac not found)", e);
            }
        }

        // Diagnostics are collected here rather than printed, so the exception thrown on failure
        // carries every warning and error javac produced.
        StringBuilder diagnosticLog = new StringBuilder();
        DiagnosticListener<JavaFileObject> diag = d ->
                diagnosticLog.append(d.getKind()).append(": ")
                        .append(d.getMessage(null)).append(" @ ")
                        .append(d.getSource()).append('\n');

        // Try-with-resources closes the file manager on both success and failure; an IOException
        // from closing is wrapped below.
        try (StandardJavaFileManager fm = compiler.getStandardFileManager(diag, null, null)) {

            Iterable<? extends JavaFileObject> units =
                    fm.getJavaFileObjectsFromFiles(sources);

            List<String> options = new ArrayList<>();
            options.add("-d"); options.add(classesOutDir.getAbsolutePath());

            // detect android runtime (simple heuristic)
            boolean onAndroid = System.getProperty("java.runtime.name", "")
                    .toLowerCase().contains("android");

            // The Android branch keeps boot and normal classpath as separate options; the JDK
            // branch merges them into one -classpath.
            if (onAndroid) {
                // Use source/target compatibility and provide the boot classpath via -bootclasspath.
                options.add("-source"); options.add("8");
                options.add("-target"); options.add("8");

                if (!bootClasspath.isEmpty()) {
                    options.add("-bootclasspath");
                    options.add(bootClasspath.stream().map(File::getAbsolutePath)
                            .collect(Collectors.joining(File.pathSeparator)));
                }
                if (!classpath.isEmpty()) {
                    options.add("-classpath");
                    options.add(classpath.stream().map(File::getAbsolutePath)
                            .collect(Collectors.joining(File.pathSeparator)));
                }
                // tell javac not to read platform symbol files
                options.add("-XDignore.symbol.file");
                // disable lint warnings
                options.add("-Xlint:none");
            } else {
                // JDK path: source/target 11
                options.add("-source"); options.add("11");
                options.add("-target"); options.add("11");

                // combine boot + normal classpath into a single -classpath
                List<File> allClasspath = new ArrayList<>();
                // Boot entries go first, so when both lists hold the same class name, javac
                // resolves it from the boot entry.
                allClasspath.addAll(bootClasspath);
                allClasspath.addAll(classpath);
                // With both lists empty, no -classpath is passed and javac uses its default class
                // path.
                if (!allClasspath.isEmpty()) {
                    options.add("-classpath");
                    options.add(allClasspath.stream().map(File::getAbsolutePath)
                            .collect(Collectors.joining(File.pathSeparator)));
                }
            }

            // The null before units means no annotation-processing class names are requested.
            JavaCompiler.CompilationTask task = compiler.getTask(
                    null,           // Writer (null = System.err)
                    fm,
                    diag,
                    options,
                    null,
                    units
            );

            // call() returns a Boolean; a null result is treated as failure along with false.
            boolean ok = Boolean.TRUE.equals(task.call());
            if (!ok) {
                throw new RuntimeException("javac failed\n" + diagnosticLog);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dex a directory (or .class-root) using the R8 API (D8 backend).
     *
     * @param classesDir directory with .class files (root)
     * @param libraryFilesForBootClasspath android.jar or platform jar (library for D8)
     * @param classPathJars other jars used as programs (dependencies)
     * @param minApi desired min API (ex: 21)
     * @param dexOutDir where to place classes.dex
     * @param debug DEBUG vs RELEASE mode
     * @throws CompilationFailedException on failure
     */
    public static void dexClassesDirWithD8(File classesDir,
                                          List<File> libraryFilesForBootClasspath,
                                          List<File> classPathJars,
                                          int minApi,
                                          File dexOutDir,
                                          boolean debug)
            throws CompilationFailedException {
        // Same creation rule as for the classes dir: an existing path is accepted as is.
        if (!dexOutDir.exists() && !dexOutDir.mkdirs()) {
            throw new RuntimeException("Cannot create dex output dir: " + dexOutDir);
        }

        D8Command.Builder b = D8Command.builder();

        // debug/release mode
        if (debug) {
            b.setMode(CompilationMode.DEBUG);
        } else {
            b.setMode(CompilationMode.RELEASE);
        }

        b.setMinApiLevel(minApi);

        // add library files (android.jar etc.)
        for (File lib : libraryFilesForBootClasspath) {
            // Library files are only resolved against; they are not converted into the output dex.
            b.addLibraryFiles(lib.toPath());
        }

        // add program files (class files folder) by walking and adding each .class
        for (Path p : walkClassFiles(classesDir)) {
            b.addProgramFiles(p);
        }

        // add other jar dependencies (class path deps)
        for (File jar : classPathJars) {
            // Dependency jars are program inputs, so they are dexed into the output. Paths that
            // are missing or not regular files are skipped silently.
            if (jar.exists() && jar.isFile()) {
                b.addProgramFiles(jar.toPath());
            }
        }

        // DexIndexed writes classes.dex, adding classes2.dex and so on when one file is not
        // enough.
        b.setOutput(dexOutDir.toPath(), OutputMode.DexIndexed);
        D8.run(b.build());
    }

    /**
     * Dex a single jar with D8.
     */
    public static void dexJarWithD8(File inputJar,
                                    List<File> libraryFilesForBootClasspath,
                                    int minApi,
                                    File dexOutDir,
                                    boolean debug)
            throws CompilationFailedException {
        if (!dexOutDir.exists() && !dexOutDir.mkdirs()) {
            throw new RuntimeException("Cannot create dex output dir: " + dexOutDir);
        }

        D8Command.Builder b = D8Command.builder();
        if (debug) {
            b.setMode(CompilationMode.DEBUG);
        } else {
            b.setMode(CompilationMode.RELEASE);
        }
        b.setMinApiLevel(minApi);

        for (File lib : libraryFilesForBootClasspath) {
            b.addLibraryFiles(lib.toPath());
        }
        // The jar is the only program input here; unlike dexClassesDirWithD8, no extra dependency
        // jars are added.
        b.addProgramFiles(inputJar.toPath());
        b.setOutput(dexOutDir.toPath(), OutputMode.DexIndexed);

        D8.run(b.build());
    }

    /**
     * Compile & optionally shrink/obfuscate using R8 (programmatic).
     *
     * Notes:
     * - If allowMinification is false, rules that prevent shrinking/obfuscation/optimization are added.
     *
     * @param classesDir directory with compiled .class files (program classes)
     * @param libraryFilesForBootClasspath library jars (e.g. android.jar)
     * @param classPathJars dependent jars
     * @param minApi min API level
     * @param dexOutDir where to put classes.dex
     * @param releaseMode RELEASE vs DEBUG mode for R8/D8
     * @param allowMinification if false, disable shrinking/obfuscation (use rules)
     * @param proguardRulesFile optional proguard configuration file (ignored if null or missing)
     * @param ignoreAnnotationWarnings if true, add -dontwarn rules for common annotation packages
     * @throws CompilationFailedException if R8 fails
     */
    public static void dexClassesDirWithR8(File classesDir,
                                          List<File> libraryFilesForBootClasspath,
                                          List<File> classPathJars,
                                          int minApi,
                                          File dexOutDir,
                                          boolean releaseMode,
                                          boolean allowMinification,
                                          File proguardRulesFile,
            boolean ignoreAnnotationWarnings)
            throws CompilationFailedException {
        if (!dexOutDir.exists() && !dexOutDir.mkdirs()) {
            throw new RuntimeException("Cannot create dex output dir: " + dexOutDir);
        }

        R8Command.Builder b = R8Command.builder();

        // set mode
        b.setMode(releaseMode ? CompilationMode.RELEASE : CompilationMode.DEBUG);
        b.setMinApiLevel(minApi);

        // library files
        for (File lib : libraryFilesForBootClasspath) {
            b.addLibraryFiles(lib.toPath());
        }

        // program files: all compiled classes
        for (Path p : walkClassFiles(classesDir)) {
            b.addProgramFiles(p);
        }

        // add other jars (dependencies) as program inputs
        for (File jar : classPathJars) {
            if (jar.exists() && jar.isFile()) {
                b.addProgramFiles(jar.toPath());
            }
        }

        // These built-in rules carry Origin.unknown(), so R8 messages about them do not point to a
        // file.
        if (ignoreAnnotationWarnings) {
            b.addProguardConfiguration(List.of(
                "-dontwarn com.google.errorprone.annotations.**",
                "-dontwarn javax.annotation.**",
                "-dontwarn org.checkerframework.**",
                "-dontwarn org.codehaus.mojo.animal_sniffer.**",
                "-dontwarn edu.umd.cs.findbugs.annotations.**"
            ), Origin.unknown());
        }

        // optional proguard configuration
        if (proguardRulesFile != null && proguardRulesFile.exists()) {
            // A null or nonexistent rules file is ignored without any message.
            b.addProguardConfigurationFiles(proguardRulesFile.toPath());
        }

        // If minification disabled, add disable rules (avoid obfuscation, shrinking, optimization)
        if (!allowMinification) {
            b.addProguardConfiguration(List.of(
                "-dontobfuscate",
                "-dontoptimize",
                "-dontshrink"
            ), Origin.unknown());
        }

        // output: we want classes.dex
        // ask R8 to output dex into given directory (Dex indexed)
        b.setOutput(dexOutDir.toPath(), OutputMode.DexIndexed);

        // Run R8
        R8.run(b.build());
    }

    // Helper: walk through a directory and return all .class files as Paths
    private static List<Path> walkClassFiles(File root) {
        // Order of the result follows listFiles, which is not sorted, so program file order may
        // differ between runs.
        List<Path> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    private static void walk(File f, List<Path> out) {
        File[] files = f.listFiles();
        // listFiles returns null when f is not a directory or cannot be read; such a path
        // contributes nothing.
        if (files == null) return;
        for (File child : files) {
            // Recursion depth equals directory depth; only names ending in ".class" are collected,
            // case-sensitively.
            if (child.isDirectory()) walk(child, out);
            else if (child.getName().endsWith(".class")) out.add(child.toPath());
        }
    }

    /**
     * Example usage; paths are hard-coded. Edit as needed.
     */
    public static void main(String[] args) throws Exception {
        // CHANGE THESE PATHS to match your machine / project
        File classesOut = new File("build/classes");        // will contain compiled .class files
        // Relative paths resolve against the process working directory.
        List<File> sources = Arrays.asList(
                new File("src/main/java/com/example/Hello.java")
        );

        // boot classpath: none (empty)
        List<File> javacBootClasspath = Collections.emptyList();
        // If you have deps (lib jars), put them into classpath
        List<File> javacClasspath = Collections.emptyList();

        // Compile with javac
        compileJavaWithJavac(sources, javacBootClasspath, javacClasspath, classesOut);

        // minApi param: choose according to your target Android version.
        int minApi = 21;

        // When dexing for Android: provide android.jar (or other android jars) as library files.
        // Replace the path below with the actual location of your Android SDK platform jar.
        List<File> bootLibs = Arrays.asList(
                new File("/path/to/android.jar")
        );

        // dependencies jars (if any)
        List<File> classPathJars = Collections.emptyList();
        File dexOut = new File("build/dex");

        // The last argument true selects DEBUG mode; pass false for RELEASE.
        dexClassesDirWithD8(classesOut, bootLibs, classPathJars, minApi, dexOut, true);
        System.out.println("Dex written to: " + dexOut.getAbsolutePath());
    }
}
