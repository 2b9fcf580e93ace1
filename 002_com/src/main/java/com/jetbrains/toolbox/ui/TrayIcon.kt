/*
 * Shows a system tray or menubar icon at construction time, picking a native mechanism by
 * operating system, and routes clicks and menu choices to the caller's toggleWindowVisibility and
 * quit lambdas. The native handle, if any, is kept in trayIconPtr, which withLocation later reads
 * to report where the icon sits. A zero pointer means there is no handle, and withLocation then
 * reports Point.Zero. When enabled is false, or the system is none of the three handled ones,
 * nothing is shown.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.TrayIconRefProvider
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.win32.Win32TrayIconCallback as TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.jetbrains.toolbox.theme.ThemeManager
import com.sun.jna.Pointer
import com.sun.jna.WString
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.tinylog.kotlin.Logger

class TrayIcon(
    enabled: Boolean,
    themeManager: ThemeManager,
    uiGlobalState: UIGlobalState,
    coroutineScope: CoroutineScope,
    i18n: I18n,
    toggleWindowVisibility: (Point, forceShow: Boolean) -> Unit,
    quit: () -> Unit,
) : TrayIconRefProvider {

    /**
     * Assigned exactly once in each init branch; it stays Pointer(0) on Linux and when disabled,
     * so later code cannot locate the icon there.
     */
    override val trayIconPtr: Pointer

    init {
        if (enabled && OS.isMac) {
            // As in the other branches, callbacks are wrapped in NativeCallbackHolder.hold before
            // going to native code; the same -220/+5 shift is repeated in withLocation so a click
            // and a programmatic open place the window alike.
            trayIconPtr = NativeInteropMacOs.showTrayIcon(
                themeManager.getNativeThemeCallback(),
                NativeCallbackHolder.hold(NativeInteropMacOs.MacOsTrayIconCallback { x, y, forceShow ->
                    // Offset the window position relative to the menubar icon
                    toggleWindowVisibility(Point(x.toInt() - 220, y.toInt() + 5), forceShow)
                })
            )
        }
        else if (enabled && OS.isLinux) {
            try {
                val menuItems = arrayOf(
                    StatusNotifierItem.MenuItem(i18n.tr("Open Toolbox")) {
                        toggleWindowVisibility(Point.Zero, true)
                    },
                    StatusNotifierItem.MenuItem(i18n.tr("Quit Toolbox")) {
                        quit()
                    },
                ).toList()

                val classLoader = Thread.currentThread().contextClassLoader
                val sizes = listOf(16, 22, 24, 32, 48, 64)

                // A size whose resource is missing yields null and is dropped by mapNotNull, so
                // iconFrames may hold fewer than six frames or none; use closes each stream after
                // loading.
                val iconFrames = sizes.mapNotNull {
                    classLoader.getResourceAsStream("toolbox$it.argb")?.use { inputStream ->
                        IconLoader.loadPixmap(it, it, inputStream)
                    }
                }

                // This inner catch covers only building the StatusNotifierItem; if that throws,
                // the native AppIndicator path is tried with the same two labels, and any failure
                // there reaches the outer catch and is only logged.
                try {
                    val statusNotifierItem = StatusNotifierItem(
                        id = "com.jetbrains.toolbox",
                        title = "Toolbox App",
                        category = IStatusNotifierItem.Category.ApplicationStatus,
                        icons = iconFrames,
                        iconThemeName = "toolbox-tray-color",
                        resourcePath = StandardPaths.getApplicationDir().toString(),
                        menuItems = menuItems
                    )

                    // Activation passes the click point through and always forces the window to
                    // show.
                    statusNotifierItem.onActivate { point ->
                        toggleWindowVisibility(Point(point.x, point.y), true)
                    }
                    Logger.info("Initialized StatusNotifierItem $statusNotifierItem")

                } catch (t: Throwable) {
                    Logger.info(t, "Fallback to native AppIndicator")
                    NativeInteropLinux.showTrayIcon(
                        i18n.tr("Open Toolbox"),
                        i18n.tr("Quit Toolbox"),
                        NativeCallbackHolder.hold(TrayIconQuitCallback {
                            quit()
                        }),
                        NativeCallbackHolder.hold(TrayIconCallback { x, y, forceShow ->
                            toggleWindowVisibility(Point(x, y), true)
                        })
                    )
                }

            } catch (t: Throwable) {
                Logger.error(t, "Failed to create tray icon")
            }
            // Placed after both try blocks so the val is assigned whether or not an icon appeared;
            // neither Linux path produces a handle here.
            trayIconPtr = Pointer(0)
        }
        else if (enabled && OS.isWindows) {
            trayIconPtr = NativeInteropWin32.showTrayIcon(
                WString(i18n.tr("Open Toolbox")),
                WString(i18n.tr("Quit Toolbox")),
                NativeCallbackHolder.hold(TrayIconQuitCallback {
                    quit()
                }),
                NativeCallbackHolder.hold(TrayIconCallback { x, y, forceShow ->
                    toggleWindowVisibility(Point(x, y), forceShow)
                })
            )
            // The hook thread is created unstarted and runs only at JVM shutdown, removing the
            // icon through the stored handle.
            Runtime.getRuntime().addShutdownHook(thread(start = false) {
                NativeInteropWin32.removeTrayIcon(trayIconPtr)
            })
            // Runs for the life of coroutineScope: each emitted list turns the marker on when any
            // entry has a count above zero and off otherwise, e.g. counts [0, 2] show it and [0,
            // 0] hide it.
            coroutineScope.launch {
                uiGlobalState.notificationsFlow.collect { notifications ->
                    NativeInteropWin32.setTrayIconMarkerVisible(trayIconPtr, notifications.any { it.count > 0 })
                }
            }
        }
        else {
            trayIconPtr = Pointer(0)
        }
    }

    /**
     * Calls action with the icon's screen position when one can be obtained, otherwise with
     * Point.Zero; on Windows and macOS the native helper is handed a callback that turns its
     * coordinates into a Point.
     */
    fun withLocation(action: (Point) -> Unit) {
        if (trayIconPtr == Pointer(0)) {
            action(Point.Zero)
        } else if (OS.isWindows) {
            NativeInteropWin32.withTrayIconLocation(trayIconPtr) { x, y ->
                action(Point(x, y))
            }
        } else if (OS.isMac) {
            NativeInteropMacOs.withMenubarIconLocation(trayIconPtr) { x, y ->
                action(Point(x.toInt() - 220, y.toInt() + 5))
            }
        } else {
            action(Point.Zero)
        }
    }
}
