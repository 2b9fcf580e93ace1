/*
 * JNA binding to the native "jetbrains-toolbox-interop" library for Windows-only features: shell
 * links, Explorer selection, folder picking, Visual Studio instance discovery, tray icon,
 * notifications and theme changes. INSTANCE is created once, when the interface is initialized; on
 * other systems, or when loading fails, it is a stub whose methods do nothing or return fixed
 * values. Callers therefore never get a null INSTANCE.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface NativeInteropWin32 extends Library {

    /**
     * Native callback invoked per discovered installation, each field passed as a wide string.
     */
    public interface VisualStudio2017InstanceCallback extends Callback {
        void invoke(WString installationPath,
                    WString productId,
                    WString displayName,
                    WString description);
    }

    /**
     * Resolved once during interface initialization, so the choice between native library and stub
     * cannot change later in the process.
     */
    NativeInteropWin32 INSTANCE = createInstance();

    private static NativeInteropWin32 createInstance() {
        if (OS.INSTANCE.isWindows()) {
            try {
                // UNICODE_OPTIONS maps Java strings to wide characters and binds the W variants of
                // Win32 functions, which is why most parameters here are WString.
                return Native.load("jetbrains-toolbox-interop", NativeInteropWin32.class, W32APIOptions.UNICODE_OPTIONS);
            } catch (Throwable e) {
                // falls back to the stub below
            }
        }

        return createStub();
    }

    private static NativeInteropWin32 createStub() {
        return new NativeInteropWin32() {
            @Override
            public boolean isUnrestrictedConnection() {
                // The stub reports an unrestricted connection, so callers behave as if no limits
                // apply when native code is absent.
                return true;
            }

            @Override
            public boolean openExplorerAndSelect(WString pidl) {
                return false;
            }

            @Override
            public boolean createLnkFile(WString lnkPath, WString targetPath, WString iconPath, WString description) {
                return false;
            }

            @Override
            public LnkInfo readLnkFile(WString lnkPath) {
                // An empty LnkInfo lets callers read fields without a null check.
                return new LnkInfo();
            }

            @Override
            public void freeLnkInfo(LnkInfo lnkInfo) {

            }

            @Override
            public boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback callback) {
                return false;
            }

            @Override
            public Pointer showTrayIcon(TrayIconQuitCallback quitCallback, TrayIconCallback trayIconCallback) {
                // Null stands for "no icon"; the stub's other tray methods ignore whatever pointer
                // they get.
                return null;
            }

            @Override
            public void removeTrayIcon(Pointer icon) {
            }

            @Override
            public void showNotification(Pointer icon, WString title, WString text) {
            }

            @Override
            public void onThemeChange(ThemeCallback callback) {
            }

            @Override
            public WString selectFolder(WinDef.HWND hwnd, WString initialFolder) {
                // Returns the starting folder unchanged, so callers cannot tell a pick from a
                // cancelled dialog in stub mode.
                return initialFolder;
            }

            @Override
            public void withTrayIconLocation(Pointer icon, TrayIconLocationCallback trayIconLocationCallback) {
            }

            @Override
            public void addTrayMenuItem(Pointer icon, WString text, TrayIconMenuAction callback) {
            }
        };
    }

    boolean isUnrestrictedConnection();

    boolean openExplorerAndSelect(WString pidl);

    boolean createLnkFile(WString lnkPath, WString targetPath, WString iconPath, WString description);

    LnkInfo readLnkFile(WString lnkPath);

    /**
     * Declared next to readLnkFile and takes its result back.
     */
    void freeLnkInfo(LnkInfo lnkInfo);

    WString selectFolder(WinDef.HWND hwnd, WString initialFolder);

    boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback callback);

    Pointer showTrayIcon(TrayIconQuitCallback quitCallback, TrayIconCallback trayIconCallback);

    void removeTrayIcon(Pointer icon);

    void showNotification(Pointer icon, WString title, WString text);

    void withTrayIconLocation(Pointer icon, TrayIconLocationCallback callback);

    void onThemeChange(ThemeCallback callback);

    void addTrayMenuItem(Pointer icon, WString text, TrayIconMenuAction callback);
}
