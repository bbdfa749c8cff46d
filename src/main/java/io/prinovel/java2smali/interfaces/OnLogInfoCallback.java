/*
 * Empty interface with no methods, so implementing it requires no code.
 */
package io.prinovel.java2smali.interfaces;

public interface OnLogInfoCallback { }
