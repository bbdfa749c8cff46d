/*
 * Single-method callback that takes a File naming the output directory, so a lambda can implement
 * it.
 */
package io.prinovel.java2smali.interfaces;

import java.io.File;

@FunctionalInterface
public interface OnFinishCallback {
    void onFinish(File outputDirectory);
}
