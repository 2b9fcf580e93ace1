package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

/**
 * JNA callback through which the native side reports whether the system theme is dark.
 */
@FunctionalInterface
public interface ThemeCallback extends Callback {
    void callback(boolean isDarkTheme);
}
