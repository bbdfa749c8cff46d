/*
 * Lambda-compatible callback that takes a Status value together with a String message.
 */
package io.prinovel.java2smali.interfaces;

import io.prinovel.java2smali.enums.Status;

@FunctionalInterface
public interface OnStatusCallback {
    void onStatus(Status status, String message);
}
