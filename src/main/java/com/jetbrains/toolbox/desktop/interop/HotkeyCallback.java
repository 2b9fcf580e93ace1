/*
 * JNA callback type passed to registerGlobalHotkey; it declares no method itself.
 */
package com.jetbrains.toolbox.desktop.interop;

import com.sun.jna.Callback;

public interface HotkeyCallback extends Callback {}
