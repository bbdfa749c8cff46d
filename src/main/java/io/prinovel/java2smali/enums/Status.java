/*
 * Seven status values, ending in FINISHED or ERROR, which can be passed to OnStatusCallback.
 */
package io.prinovel.java2smali.enums;

public enum Status {
    STARTING,
    COMPILING,
    DEXING,
    BAKSMALI,
    CLEANING,
    FINISHED,
    ERROR
}
