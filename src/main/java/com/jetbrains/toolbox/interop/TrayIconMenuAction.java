/*
 * Functional JNA callback, so a lambda can implement its single void callback.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

@FunctionalInterface
public interface TrayIconMenuAction extends Callback {
    void callback();
}
