/*
 * Binds four native hotkey functions through JNA and exposes one shared INSTANCE, which is either
 * the loaded native library or a stub whose methods do nothing. initGlobalHotkey takes a tray icon
 * pointer and returns a Pointer handle of the kind the other three methods accept.
 */
package com.jetbrains.toolbox.desktop.interop;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

public interface GlobalHotkeyInterop extends Library {

    /**
     * Built once, when the interface is initialized; a load failure is logged and never rethrown.
     */
    public static final GlobalHotkeyInterop INSTANCE = createInstance();

    // Falls back to a no-op stub when the native library cannot be loaded
    private static GlobalHotkeyInterop createInstance() {
        try {
            return (GlobalHotkeyInterop) Native.load("jetbrains-toolbox-interop", GlobalHotkeyInterop.class);
        } catch (Throwable th) {
            Logger.warn(th, "Failed to load jetbrains-toolbox-interop");
            return GlobalHotkeyInterop.createStub();
        }
    }

    static GlobalHotkeyInterop createStub() {
        return new GlobalHotkeyInterop() {
            @Override
            public Pointer initGlobalHotkey(Pointer trayIcon) {
                // While the stub is in use, callers receive Pointer.NULL as the handle.
                return Pointer.NULL;
            }

            @Override
            public void registerGlobalHotkey(@NotNull Pointer globalHotkeys, @NotNull String hotkey, @NotNull HotkeyCallback callback) {
            }

            @Override
            public void unregisterGlobalHotkeys(@NotNull Pointer globalHotkeys) {
            }

            @Override
            public void destroyGlobalHotkey(@NotNull Pointer globalHotkeys) {
            }
        };
    }

    Pointer initGlobalHotkey(Pointer trayIcon);

    void destroyGlobalHotkey(@NotNull Pointer globalHotkeys);

    void registerGlobalHotkey(@NotNull Pointer globalHotkeys, @NotNull String hotkey, @NotNull HotkeyCallback callback);

    void unregisterGlobalHotkeys(@NotNull Pointer globalHotkeys);
}
