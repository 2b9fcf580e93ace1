/*
 * JNA callback interface with one no-argument void callback method.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface TrayIconQuitCallback extends Callback {
    void callback();
}
