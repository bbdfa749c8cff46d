package io.prinovel.java2smali;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prinovel.java2smali.enums.Status;
import io.prinovel.java2smali.interfaces.OnErrorCallback;
import io.prinovel.java2smali.interfaces.OnFinishCallback;
import io.prinovel.java2smali.interfaces.OnStatusCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.DexFile;

/**
 * Pipeline for converting Java source files into Smali code.
 * <p>
 * Pipeline stages:
 * <ol>
 *   <li>Validation and setup</li>
 *   <li>Compile Java sources with javac</li>
 *   <li>Dex classes.dex with D8 or R8</li>
 *   <li>Baksmali classes.dex to .smali</li>
 * </ol>
 *
 * <p>Finish and error callbacks are posted to the main thread.</p>
 */
public class Java2Smali {

    private static final String TAG = "Java2Smali";

    // Constants
    private static final String JAVA_EXTENSION = ".java";
    /**
     * Passed as the min API to both D8 and R8.
     */
    private static final int DEFAULT_MIN_API = 26;
    private static final int DEX_VERSION = 38;
    private static final String PRIMARY_DEX_NAME = "classes.dex";
    private static final String DEX_NAME_PATTERN = "classes%d.dex";
    /**
     * Threads per dex file for baksmali.
     */
    private static final int BAKSMALI_THREADS = 4;
    private static final String TEMP_DIR_PREFIX = "temp_";

    // File configuration
    private File[] sourceFiles;
    private File outputFolder;
    private File tempFolder;
    private File[] bootClassPathFiles;
    private File[] classPathFiles;

    // Callbacks
    private OnStatusCallback onStatusCallback;
    private OnFinishCallback onFinishCallback;
    private OnErrorCallback onErrorCallback;

    // Context
    private final Context context;

    // State management
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Serializes status callback calls made from logInfo and logStatus.
     */
    private final Object statusCallbackLock = new Object();

    // R8/D8 configuration
    private boolean enableR8 = false;
    private boolean allowMinification = false;
    private boolean releaseMode = false;
    /**
     * Defaults to true, so R8 annotation warnings are hidden unless this is turned off.
     */
    private boolean ignoreAnnotationWarnings = true;
    private File proguardRulesFile = null;

    /**
     * Creates a configured pipeline.
     * <p>If no temp folder is set, a directory named temp_&lt;timestamp&gt; under getExternalFilesDir() is used.</p>
     *
     * @param context       Android Context
     * @param sourceFiles   .java files or directory
     * @param outputFolder  Destination folder for .smali files
     * @param jarFiles      Jar files to include in bootclasspath during javac
     */
    public Java2Smali(Context context, File[] sourceFiles, File outputFolder, File[] jarFiles) {
        this.context = context;
        setSourceFiles(sourceFiles);
        setOutputFolder(outputFolder);
        // The jarFiles given here become the bootclasspath, not the classpath.
        setBootClassPath(jarFiles);
    }

    /**
     * Creates pipeline without configuration.
     * <p>Call {@link #setSourceFiles(File...)}, {@link #setOutputFolder(File)},
     * and {@link #setTempFolder(File)} before calling {@link #start()}.</p>
     *
     * @param context Android Context
     */
    public Java2Smali(Context context) {
        // The temp folder is optional; validateConfig supplies a default under external files.
        this.context = context;
    }

    /**
     * Sets destination for .smali files.
     *
     * @param outputFolder Output directory
     */
    public void setOutputFolder(File outputFolder) {
        this.outputFolder = outputFolder;
    }

    /**
     * Sets bootclasspath for javac.
     *
     * <p>Files may be regular jars or directories containing jar files. Directories are expanded one level.</p>
     *
     * @param jars Jar files or directories
     */
    public void setBootClassPath(File... jars) {
        this.bootClassPathFiles = jars;
    }

    /**
     * Sets classpath for javac.
     *
     * <p>Files may be regular jars or directories containing jar files. Directories are expanded one level.</p>
     *
     * @param jars Jar files or directories
     */
    public void setClassPath(File... jars) {
        this.classPathFiles = jars;
    }

    /**
     * Sets temporary directory for intermediate files.
     *
     * @param tempFolder Temporary directory
     */
    public void setTempFolder(File tempFolder) {
        this.tempFolder = tempFolder;
    }

    /**
     * Configures R8/D8 parameters.
     *
     * @param useR8               Use R8 instead of D8
     * @param isReleaseMode       Release mode passed to the dexer
     * @param allowMinification   Allow minification (R8 only)
     * @param proguardRulesFile   Proguard rules file
     */
    public void useR8(boolean useR8, boolean isReleaseMode, boolean allowMinification, File proguardRulesFile) {
        this.enableR8 = useR8;
        this.allowMinification = allowMinification;
        this.releaseMode = isReleaseMode;
        this.proguardRulesFile = proguardRulesFile;
    }

    /**
     * Whether to suppress warnings about missing annotation classes during dexing with R8.
     *
     * @param ignoreAnnotationWarnings true to hide annotation warnings
     */
    public void setIgnoreAnnotationWarnings(boolean ignoreAnnotationWarnings) {
        this.ignoreAnnotationWarnings = ignoreAnnotationWarnings;
    }

    /**
     * Sets callback for status updates during pipeline stages.
     *
     * @param onStatusCallback Status callback
     */
    public void setOnStatusListener(OnStatusCallback onStatusCallback) {
        this.onStatusCallback = onStatusCallback;
    }

    /**
     * Sets callback called when pipeline completes successfully.
     *
     * @param onFinishCallback Finish callback
     */
    public void setOnFinishListener(OnFinishCallback onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    /**
     * Sets callback called when pipeline fails.
     *
     * @param onErrorCallback Error callback
     */
    public void setOnErrorListener(OnErrorCallback onErrorCallback) {
        this.onErrorCallback = onErrorCallback;
    }

    /**
     * Returns source files configured for this pipeline.
     *
     * @return Array of source files
     */
    public File[] getSourceFiles() {
        return sourceFiles;
    }

    /**
     * Sets source files from filesystem.
     *
     * <p>Accepts .java files or directories containing .java files.</p>
     *
     * @param sourceFiles Source files or directories
     */
    public void setSourceFiles(File... sourceFiles) {
        // Directories are expanded now, at set time, so .java files added to them later are not
        // seen by start().
        this.sourceFiles = findJavaFiles(sourceFiles);
    }

    /**
     * Runs the conversion pipeline in background thread.
     *
     * <p>Will not start if already running.</p>
     */
    public void start() {
        // compareAndSet lets only one worker run at a time. Each run method clears the flag in its
        // finally block, whether it succeeds or fails.
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "Already running; ignoring subsequent start() call.");
            return;
        }

        Thread thread = new Thread(this::run, "Java2Smali-Worker-Main");
        thread.start();
    }

    /**
     * Runs the conversion pipeline in background thread until the compiling stage.
     *
     * <p>Will not start if already running.</p>
     */
    public void startUntilCompiling() {
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "Already running; ignoring subsequent start() call.");
            return;
        }

        Thread thread = new Thread(this::runUntilCompiling, "Java2Smali-Worker-Compile");
        thread.start();
    }

    /**
     * Runs the conversion pipeline in background thread until the dexing stage.
     *
     * <p>Will not start if already running.</p>
     */
    public void startUntilDexing() {
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "Already running; ignoring subsequent start() call.");
            return;
        }

        Thread thread = new Thread(this::runUntilDexing, "Java2Smali-Worker-Dexing");
        thread.start();
    }

    /**
     * Runs the conversion pipeline in background thread until the baksmali stage.
     *
     * <p>Will not start if already running.</p>
     */
    public void startUntilBackSmali() {
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "Already running; ignoring subsequent start() call.");
            return;
        }

        Thread thread = new Thread(this::runUntilBackSmali, "Java2Smali-Worker-BakSmali");
        thread.start();
    }

    /**
     * Recursively collects .java files from a directory.
     *
     * @param input Files or directories
     * @return Array of .java files
     */
    private File[] findJavaFiles(File... input) {
        List<File> javaFiles = new ArrayList<>();

        if (input == null) {
            // A null input gives an empty array, which validateConfig then rejects.
            return new File[0];
        }

        for (File f : input) {
            if (f == null) {
                continue;
            }
            if (f.isDirectory()) {
                // If walking one directory fails, it is logged and the remaining inputs are still
                // collected. The .java suffix check is case-sensitive, unlike the .jar check.
                try (Stream<Path> walk = Files.walk(f.toPath())) {
                    walk.filter(p -> p.toString().endsWith(JAVA_EXTENSION))
                            .map(Path::toFile)
                            .forEach(javaFiles::add);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to traverse directory: " + f, e);
                }
            } else if (f.isFile() && f.getName().endsWith(JAVA_EXTENSION)) {
                javaFiles.add(f);
            }
        }
        return javaFiles.toArray(new File[0]);
    }

    /**
     * Deletes folder and its contents recursively.
     *
     * @param folder Directory to delete
     */
    private void deleteFolder(File folder) {
        if (folder == null || !folder.exists()) {
            return;
        }

        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            // Files.deleteIfExists fails on a directory that still has entries, so children must
            // go before their parents. A failed delete is only logged, so the folder can survive
            // partly filled and the caller is not told.
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()) // delete deepest paths first
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            Log.w(TAG, "Failed to delete: " + p, e);
                        }
                    });
        } catch (IOException e) {
            Log.w(TAG, "Failed recursive delete for: " + folder, e);
        }
    }

    /**
     * Logs info message and invokes the status callback.
     */
    private void logInfo(String message) {
        Log.i(TAG, message);

        // The field is read once into a local, so the null check and the call use the same
        // listener even if it is replaced meanwhile. This callback runs on the worker thread,
        // unlike finish and error, which are posted to the main thread.
        var onStatusCallback = this.onStatusCallback;
        if (onStatusCallback != null) {
            synchronized (statusCallbackLock) {
                onStatusCallback.onStatus(null, message);
            }
        }
    }

    /**
     * Logs status message and invokes the status callback.
     */
    private void logStatus(Status status, String message) {
        Log.i(TAG, message);

        var onStatusCallback = this.onStatusCallback;
        if (onStatusCallback != null) {
            synchronized (statusCallbackLock) {
                onStatusCallback.onStatus(status, message);
            }
        }
    }

    private void run() {
        try {
            logStatus(Status.STARTING, "[I] Starting Java2Smali...");
            // Must run before prepareDirectories. It fills the temp folder default and expands the
            // jar lists that later stages read, and a config error then throws before the output
            // folder is wiped.
            validateConfig(); // Firstly validate!

            prepareDirectories();

            logStatus(Status.COMPILING, "[I] Compiling...");
            compileSources();

            logStatus(Status.DEXING, "[I] Dexing...");
            dexSources();

            logStatus(Status.BAKSMALI, "[I] Running baksmali...");
            disassembleDexFiles();

            logStatus(Status.CLEANING, "[I] Cleaning...");
            // Only the full run deletes the temp folder. The runUntil methods, and any failed run,
            // leave the class and dex files in it.
            deleteFolder(tempFolder);

            logStatus(Status.FINISHED, "[I] Done.");
            postCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Pipeline failed", e);
            // The ERROR status is reported on the worker thread before the error callback is
            // posted.
            logStatus(Status.ERROR, "[E] Pipeline failed:\n" + e.toString());
            postError(e);
        } finally {
            // This may run before or after the posted callback executes on the main thread.
            running.set(false);
        }
    }

    private void runUntilCompiling() {
        try {
            logStatus(Status.STARTING, "[I] Starting Java2Smali...");
            validateConfig(); // Firstly validate!

            prepareDirectories();

            logStatus(Status.COMPILING, "[I] Compiling...");
            compileSources();

            logStatus(Status.FINISHED, "[I] Done.");
            postCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Pipeline failed", e);
            logStatus(Status.ERROR, "[E] Pipeline failed:\n" + e.toString());
            postError(e);
        } finally {
            running.set(false);
        }
    }

    private void runUntilDexing() {
        try {
            logStatus(Status.STARTING, "[I] Starting Java2Smali...");
            validateConfig(); // Firstly validate!

            prepareDirectories();

            logStatus(Status.COMPILING, "[I] Compiling...");
            compileSources();

            logStatus(Status.DEXING, "[I] Dexing...");
            dexSources();

            logStatus(Status.FINISHED, "[I] Done.");
            postCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Pipeline failed", e);
            logStatus(Status.ERROR, "[E] Pipeline failed:\n" + e.toString());
            postError(e);
        } finally {
            running.set(false);
        }
    }

    private void runUntilBackSmali() {
        try {
            logStatus(Status.STARTING, "[I] Starting Java2Smali...");
            validateConfig(); // Firstly validate!

            prepareDirectories();

            logStatus(Status.COMPILING, "[I] Compiling...");
            compileSources();

            logStatus(Status.DEXING, "[I] Dexing...");
            dexSources();

            logStatus(Status.BAKSMALI, "[I] Running baksmali...");
            disassembleDexFiles();

            logStatus(Status.FINISHED, "[I] Done.");
            postCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Pipeline failed", e);
            logStatus(Status.ERROR, "[E] Pipeline failed:\n" + e.toString());
            postError(e);
        } finally {
            running.set(false);
        }
    }

    private void validateConfig() {
        if (sourceFiles == null || sourceFiles.length == 0) {
            throw new IllegalArgumentException("No source files provided.");
        }
        if (outputFolder == null) {
            throw new IllegalArgumentException("No output folder provided.");
        }

        if (tempFolder == null) {
            logInfo("[I] Temp folder not set, using default external files directory for temp files.");
            // getExternalFilesDir creates this per-run directory under the app's external files
            // dir. The field keeps the value, so later runs on the same instance reuse this path;
            // prepareDirectories wipes and recreates it each time.
            tempFolder = new File(context.getExternalFilesDir(TEMP_DIR_PREFIX + System.currentTimeMillis()), "");
        }

        if (bootClassPathFiles == null) {
            bootClassPathFiles = new File[0];
        } else {
            List<File> processedJars = new ArrayList<>();
            for (File f : bootClassPathFiles) {
                // A directory is expanded one level only; jars in its subdirectories are not
                // picked up. The expanded list replaces the field, so a second run sees plain jar
                // files.
                if (f.isDirectory()) {
                    processedJars.addAll(findJarsInDirectory(f));
                } else if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                    processedJars.add(f);
                } else {
                    logInfo("[W] Ignoring invalid jar file: " + f);
                }
            }
            bootClassPathFiles = processedJars.toArray(new File[0]);
        }

        if (classPathFiles == null) {
            classPathFiles = new File[0];
        } else {
            List<File> processedJars = new ArrayList<>();
            for (File f : classPathFiles) {
                if (f.isDirectory()) {
                    processedJars.addAll(findJarsInDirectory(f));
                } else if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                    processedJars.add(f);
                } else {
                    logInfo("[W] Ignoring invalid jar file: " + f);
                }
            }
            classPathFiles = processedJars.toArray(new File[0]);
        }
    }

    private List<File> findJarsInDirectory(File dir) {
        List<File> jars = new ArrayList<>();
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return jars;
        }

        // listFiles returns null on an I/O error or when access is denied; that is treated as no
        // jars.
        File[] files = dir.listFiles();
        if (files == null) {
            return jars;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                jars.add(f);
            }
        }
        return jars;
    }

    private void prepareDirectories() {
        if (outputFolder.exists()) {
            // The whole existing output tree is deleted, including files that did not come from
            // this pipeline.
            deleteFolder(outputFolder);
        }
        if (tempFolder.exists()) {
            deleteFolder(tempFolder);
        }

        // mkdirs returns false when the directory already exists, for example after a partial
        // delete, so only a false result with no directory is an error.
        if (!outputFolder.mkdirs() && !outputFolder.isDirectory()) {
            throw new IllegalStateException("Cannot create output folder: " + outputFolder);
        }
        if (!tempFolder.mkdirs() && !tempFolder.isDirectory()) {
            throw new IllegalStateException("Cannot create temp folder: " + tempFolder);
        }
    }

    /**
     * Checks whether directory contains compiled class files.
     *
     * <p>Recursively searches for .class files in subdirectories.</p>
     *
     * @param dir Directory to check
     * @return true if .class files found
     */
    private boolean hasClassFiles(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // Returns as soon as the first .class file is found, searching depth first.
        File[] list = dir.listFiles();
        if (list == null) {
            return false;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                if (hasClassFiles(f)) {
                    return true;
                }
            } else if (f.getName().endsWith(".class")) {
                return true;
            }
        }
        return false;
    }

    private void compileSources() {
        List<File> sources = Arrays.asList(sourceFiles);
        // validateConfig already rejects an empty array, so this branch is not reached through the
        // run methods.
        if (sources.isEmpty()) {
            logInfo("[W] No source files found; skipping compilation.");
            return;
        }

        // validateConfig has replaced both arrays with non-null expanded lists, so List.of gets no
        // null array here.
        List<File> javacBootClasspath = List.of(bootClassPathFiles);
        List<File> javacClasspath = List.of(classPathFiles);

        DexCompiler.compileJavaWithJavac(
                sources,
                javacBootClasspath,
                javacClasspath,
                tempFolder
        );

        // This only warns; dexSources checks again and skips itself.
        if (!hasClassFiles(tempFolder)) {
            logInfo("[W] No .class files produced. Check that your source directory actually contains .java files.");
        }
    }

    private void dexSources() {
        // If javac produced no class files, dexing is skipped without an error, baksmali then
        // finds no classes.dex, and the run still ends as FINISHED with an empty output folder.
        if (!hasClassFiles(tempFolder)) {
            logInfo("[W] Skipping dexing because no .class files were found in: " + tempFolder);
            return;
        }

        try {
            if (enableR8) {
                logInfo("[I] Using R8...");
                // The class directory is both input and output, so the dex files end up beside the
                // class files in the temp folder.
                DexCompiler.dexClassesDirWithR8(
                        tempFolder,
                        List.of(bootClassPathFiles),
                        List.of(classPathFiles),
                        DEFAULT_MIN_API,
                        tempFolder,
                        releaseMode,
                        allowMinification,
                        proguardRulesFile,
                        ignoreAnnotationWarnings
                );
            } else {
                logInfo("[I] Using D8...");
                DexCompiler.dexClassesDirWithD8(
                        tempFolder,
                        List.of(bootClassPathFiles),
                        List.of(classPathFiles),
                        DEFAULT_MIN_API,
                        tempFolder,
                        !releaseMode
                );
            }
            // A missing classes.dex is only a warning; the pipeline continues and the baksmali
            // stage logs and skips it.
            if (!new File(tempFolder, PRIMARY_DEX_NAME).exists()) {
                logInfo("[W] Dexing finished but classes.dex not found (possibly no program classes or all filtered out. Try excluding some files in proguard-rules.pro).");
            }
        } catch (Exception e) {
            // Every dexer failure is rethrown unchecked, so the run method's catch reports it
            // through the error callback.
            logInfo("[E] Dexing failed: " + e.getMessage());
            throw new RuntimeException("Dexing failed", e);
        }
    }

    private void disassembleDexFiles() {
        File dexFile = new File(tempFolder, PRIMARY_DEX_NAME);
        disassembleDex(dexFile);

        // Try classes2.dex, classes3.dex, etc.
        for (int i = 2; ; i++) {
            // Locale.ROOT keeps the digits ASCII whatever the default locale is, so the name
            // matches what the dexer wrote. The scan stops at the first missing number, so a dex
            // file after a gap is never disassembled.
            dexFile = new File(tempFolder, String.format(Locale.ROOT, DEX_NAME_PATTERN, i));
            if (!dexFile.exists()) {
                break;
            }
            disassembleDex(dexFile);
        }
    }

    private void disassembleDex(File dexFile) {
        if (!dexFile.exists()) {
            Log.w(TAG, "Dex file missing: " + dexFile);
            return;
        }

        try {
            // The opcode set comes from the fixed DEX_VERSION, not from DEFAULT_MIN_API.
            DexFile dex = DexFileFactory.loadDexFile(dexFile, Opcodes.forDexVersion(DEX_VERSION));
            BaksmaliOptions options = new BaksmaliOptions();
            // All dex files disassemble into the same output folder. Each call uses
            // BAKSMALI_THREADS worker threads.
            Baksmali.disassembleDexFile(dex, outputFolder, BAKSMALI_THREADS, options);
        } catch (IOException e) {
            throw new RuntimeException("Failed to disassemble: " + dexFile, e);
        }
    }

    private void postCompletion() {
        // Listeners are read when the posted task runs on the main thread, not when it is posted.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            var onFinishCallback = this.onFinishCallback;
            if (onFinishCallback != null) {
                onFinishCallback.onFinish(outputFolder);
            }
        });
    }

    private void postError(Exception e) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            var onErrorCallback = this.onErrorCallback;
            if (onErrorCallback != null) {
                onErrorCallback.onError(e);
            }
        });
    }
}
