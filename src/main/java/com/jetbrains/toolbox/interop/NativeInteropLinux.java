/*
 * JNA binding to the native interop library for Linux tray icon, tray menu and X display and
 * window handling. INSTANCE is chosen once: the native library on Linux if it loads, otherwise a
 * no-op stub, with a logged warning when loading fails.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.tinylog.Logger;

public interface NativeInteropLinux extends Library {

    /**
     * Initialized when the interface is first used; not reloaded afterwards.
     */
    NativeInteropLinux INSTANCE = createInstance();

    private static NativeInteropLinux createInstance() {
        if (OS.INSTANCE.isLinux()) {
            try {
                // No Unicode options here, unlike the Windows binding; JNA's default string
                // mapping applies.
                return Native.load("jetbrains-toolbox-interop", NativeInteropLinux.class);
            } catch (Throwable e) {
                // Only the Linux load failure is logged; on other systems the stub is expected and
                // used silently.
                Logger.warn(e, "Failed to load jetbrains-toolbox-interop lib, will use stubs");
                return createStub();
            }
        }

        return createStub();
    }

    private static NativeInteropLinux createStub() {
        return new NativeInteropLinux() {
            @Override
            public void showTrayIcon() {
            }

            @Override
            public void addTrayMenuItem(String title, TrayIconMenuAction callback) {
            }

            @Override
            public Pointer getDisplay() {
                // Returns Pointer.NULL rather than a display handle, which the stub's closeDisplay
                // and window methods accept and ignore.
                return Pointer.NULL;
            }

            @Override
            public void closeDisplay(Pointer display) {
            }

            @Override
            public void setWindowProperties(Pointer display, long windowId) {
            }

            @Override
            public void bringWindowToFront(Pointer display, long windowId) {
            }
        };
    }

    void showTrayIcon();

    void addTrayMenuItem(String title, TrayIconMenuAction callback);

    Pointer getDisplay();

    void closeDisplay(Pointer display);

    void setWindowProperties(Pointer display, long windowId);

    void bringWindowToFront(Pointer display, long windowId);

}
