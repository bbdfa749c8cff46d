/*
 * Single-method callback that takes an Exception, so a lambda can implement it.
 */
package io.prinovel.java2smali.interfaces;

@FunctionalInterface
public interface OnErrorCallback {
    void onError(Exception e);
}
