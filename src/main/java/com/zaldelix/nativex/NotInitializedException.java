/*
 * Checked exception the NativeX facade throws when used before init.
 */
package com.zaldelix.nativex;

public class NotInitializedException extends Exception {
    NotInitializedException() {}
    NotInitializedException(String message) {
        super(message);
    }
}
