/*
 * JNA binding to the native interop library for macOS menubar icon, its menu and location, Rosetta
 * translation check and running application listing. INSTANCE is the native library on macOS when
 * it loads and otherwise a stub, with failures swallowed without logging.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface NativeInteropMacOs extends Library {

    public interface MacOsMenubarIconLocationCallback extends Callback {
        /**
         * Receives screen coordinates of the menubar icon as doubles.
         */
        void callback(double x, double y);
    }

    public interface MacOsTrayIconCallback extends Callback {
        /**
         * Reports click coordinates together with whether the dark theme is active.
         */
        void callback(double x, double y, boolean isDarkTheme);
    }

    public interface RunningApplicationCallback extends Callback {
        /**
         * Called once per running application with its bundle id, name and parent process id; the
         * boolean result is returned to the native side.
         */
        boolean callback(String bundleId, String name, int parentPid);
    }

    NativeInteropMacOs INSTANCE = createInstance();

    private static NativeInteropMacOs createInstance() {
        if (OS.INSTANCE.isMac()) {
            try {
                return Native.load("jetbrains-toolbox-interop", NativeInteropMacOs.class);
            } catch (Throwable e) {
                // Load failure falls back silently, unlike the Linux binding, which logs a
                // warning.
                return createStub();
            }
        }
        return createStub();
    }

    private static NativeInteropMacOs createStub()
    {
        return new NativeInteropMacOs() {
            @Override
            public boolean processIsTranslated() {
                // Without the native check, the process is treated as not translated.
                return false;
            }

            @Override
            public Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback trayIconCallback) {
                // Pointer.NULL means no tray icon was created; the stub's withMenubarIconLocation
                // and insertMenuItem ignore it and never call their callbacks.
                return Pointer.NULL;
            }

            @Override
            public void withMenubarIconLocation(Pointer trayIcon, MacOsMenubarIconLocationCallback callback) {

            }

            @Override
            public void listRunningApplications(RunningApplicationCallback runningApplication) {

            }

            @Override
            public void insertMenuItem(Pointer trayIcon, String title, TrayIconMenuAction callback) {

            }
        };
    }

    Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback trayIconCallback);

    void withMenubarIconLocation(Pointer trayIcon, MacOsMenubarIconLocationCallback callback);

    void insertMenuItem(Pointer trayIcon, String title, TrayIconMenuAction callback);

    boolean processIsTranslated();

    void listRunningApplications(RunningApplicationCallback runningApplication);
}
