/*
 * Holds one shared int sentinel, -2, named MISSING_VALUE.
 */
package com.solleren.clusterfinder.utils;

public class Constants {
    public final static int MISSING_VALUE = -2;
}
