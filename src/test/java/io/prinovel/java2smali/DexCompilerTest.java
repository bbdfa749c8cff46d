package io.prinovel.java2smali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexCompilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dexJarWithD8TurnsJarIntoClassesDex() throws Exception {
        File classes = tmp.newFolder("classes");
        DexCompiler.compileJavaWithJavac(
                List.of(Java2SmaliTest.write(tmp.newFolder("src"), "p/a/A.java", Java2SmaliTest.TWICE)),
                List.of(), List.of(), classes);
        File jar = Java2SmaliTest.jar(classes.toPath(), new File(tmp.getRoot(), "a.jar"));
        File dexOut = new File(tmp.getRoot(), "dex");

        DexCompiler.dexJarWithD8(jar, List.of(), 26, dexOut, true);

        // D8 writes classes.dex into dexOut, and dexlib2 reads it back and lists its type
        // descriptors, so the single source class must appear as Lp/a/A; and nothing else.
        List<String> types = DexFileFactory.loadDexFile(new File(dexOut, "classes.dex"), Opcodes.getDefault())
                .getClasses().stream().map(ClassDef::getType).collect(Collectors.toList());
        assertEquals(List.of("Lp/a/A;"), types);
    }

    @Test
    public void onAndroidJavacTargetsJava8AgainstBootClassPathOnly() throws Exception {
        File src = tmp.newFolder("src");
        File plain = Java2SmaliTest.write(src, "p/a/A.java", Java2SmaliTest.TWICE);
        File usesSql = Java2SmaliTest.write(src, "p/Sql.java", "package p;\npublic class Sql { java.sql.Connection c; }\n");
        File classes = tmp.newFolder("classes");
        List<File> boot = List.of(AndroidJarStandIn.get());
        // The property is swapped so the compiler sees an Android runtime name, and the old value
        // is put back in finally so later tests in the same JVM see the real one.
        String runtime = System.getProperty("java.runtime.name");
        System.setProperty("java.runtime.name", "Android Runtime");
        try {
            DexCompiler.compileJavaWithJavac(List.of(plain), boot, List.of(), classes);
            try (DataInputStream in = new DataInputStream(new FileInputStream(new File(classes, "p/a/A.class")))) {
                // A class file starts with a 4-byte magic number and then the minor version, so
                // the third read is the major version; 52 is the major version of Java 8 class
                // files.
                in.readInt();
                in.readUnsignedShort();
                assertEquals(52, in.readUnsignedShort());
            }
            try {
                DexCompiler.compileJavaWithJavac(List.of(usesSql), boot, List.of(), classes);
                fail("java.sql is not in the boot class path");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith("javac failed"));
            }
        } finally {
            System.setProperty("java.runtime.name", runtime);
        }
    }
}
