/*
 * Static helper for log text that is never instantiated; a throwable with no message prints as
 * "Name: null".
 */
package com.my.hustlecastle;

public final class ExceptionUtils {

    private ExceptionUtils() { }

    // One readable line for the logs: the exception's class name and its message.
    public static String getMessage(Throwable e) {
        return e.getClass().getName() + ": " + e.getMessage();
    }
}
