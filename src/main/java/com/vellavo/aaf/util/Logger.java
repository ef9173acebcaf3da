package com.vellavo.aaf.util;

import android.util.Log;

/**
 * Writes debug messages to android.util.Log, tagged with the calling class's simple name.
 */
public class Logger {

    public void logMessage(Class<?> clazz, String message) {
        Log.d(clazz.getSimpleName(), message);
    }

    public void logMethodInvocation(Class<?> clazz, String methodName) {
        Log.d(clazz.getSimpleName(), methodName + "()");
    }
}
