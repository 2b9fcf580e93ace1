/*
 * Shows the application's tray icon on macOS, Linux and Windows, sends icon clicks to the show and
 * toggle callbacks, and adds the context menu items. The constructor starts setup in the given
 * scope, so the icon appears some time after construction. Setup writes a native handle into a
 * state flow. getLocation and the Windows branch of hide read that handle later. On Linux the
 * registered item is kept in a separate reference, and the published handle is always Pointer(0),
 * which the location lookup treats as having no native icon.
 */
package com.jetbrains.toolbox.desktop.tray

import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.showPointByInsets
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.desktop.threading.Primordial
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.linux.image.DBusPixmap
import com.jetbrains.toolbox.linux.image.loadPixmap
import com.jetbrains.toolbox.linux.statusNotifier.registerStatusNotifierItem
import com.jetbrains.toolbox.macos.MacOsMenubarIconLocationCallback
import com.jetbrains.toolbox.macos.MacOsTrayIconCallback
import com.jetbrains.toolbox.macos.MacOsTrayIconMenuAction
import com.jetbrains.toolbox.macos.MacosInteropLibrary
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.win32.Win32InteropLibrary
import com.jetbrains.toolbox.win32.Win32TrayIconCallback
import com.jetbrains.toolbox.win32.Win32TrayIconMenuAction
import com.jetbrains.toolbox.win32.Win32TrayIconQuitCallback
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

/**
 * toggle and show receive the screen point to use. quit is wired only into the Windows quit
 * callback.
 */
class TrayIcon(
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val toggle: (Point) -> Unit,
    private val show: (Point) -> Unit,
    private val quit: () -> Unit,
    private val menuActions: List<ContextMenuItem> = emptyList(),
    private val coroutineScope: CoroutineScope
) {
    /**
     * Holds the registered StatusNotifierItem. It is set once through compareAndSet and is cleared
     * and closed by hideLinuxTray.
     */
    private val linuxTray = AtomicReference<AutoCloseable?>(null)
    /**
     * Starts as Pointer.NULL, which JNA defines as null. initTray replaces it with a non-null
     * handle, and getLocation waits for that.
     */
    private val myPtrFlow = MutableStateFlow<Pointer?>(Pointer.NULL)
    internal val nativePointer: StateFlow<Pointer?> = myPtrFlow

    /**
     * Setup is launched rather than run inline, so the constructor returns before any native icon
     * exists.
     */
    init {
        coroutineScope.launch {
            initTray()
        }
    }

    private suspend fun initTray() {
        if (isEnvironmentHeadless()) {
            return
        }

        // The macOS and Windows native calls run on the Primordial dispatcher. Linux registration
        // runs in the launching coroutine's context.
        val ptr = when {
            Os.isMac -> withContext(Dispatchers.Primordial) { initMacOsTray() }
            Os.isLinux -> initLinuxTray()
            Os.isWindows -> withContext(Dispatchers.Primordial) { initWindowsTray() }
            else -> Pointer(0)
        }

        myPtrFlow.value = ptr
    }

    /**
     * Each platform branch is fire-and-forget, so removal may finish after hide returns. On
     * Windows, nothing is removed if the handle is still null when the launched job runs.
     */
    fun hide() {
        if (isEnvironmentHeadless()) {
            return
        }

        if (Os.isMac) {
            coroutineScope.launch(Dispatchers.Primordial) {
                MacosInteropLibrary.instance.hideTrayIcon()
            }
        } else if (Os.isLinux) {
            hideLinuxTray()
        } else if (Os.isWindows) {
            coroutineScope.launch(Dispatchers.Primordial) {
                nativePointer.value?.let {
                    Win32InteropLibrary.instance.removeTrayIcon(it)
                }
            }
        }
    }

    private fun initMacOsTray(): Pointer {
        val trayIcon = MacosInteropLibrary.instance.showTrayIcon(
            NativeCallbackHolder.hold(MacOsTrayIconCallback { x, y, forceShow ->
                statisticsManager.logger.log(
                    Fus.Counters.WindowManagement.trayIconAction,
                    FusEnums.TrayIconActions.SINGLE_CLICK
                )
                // The native coordinates are truncated with toInt. forceShow selects show instead
                // of toggle.
                val point = Point(x.toInt(), y.toInt())
                if (forceShow) show(point) else toggle(point)
            })
        )

        // Menu items are added in list order after the icon exists, because each insert needs the
        // trayIcon handle.
        menuActions.forEach { (text, action) ->
            MacosInteropLibrary.instance.insertMenuItem(
                trayIcon,
                text,
                NativeCallbackHolder.hold(MacOsTrayIconMenuAction(action))
            )
        }

        return trayIcon
    }

    private fun initLinuxTray(): Pointer {
        try {
            val classLoader = Thread.currentThread().contextClassLoader
            // Looks up resources named toolbox16.argb through toolbox64.argb. mapNotNull skips
            // missing sizes, so the list may be short or empty.
            val iconSizes = listOf(16, 22, 24, 32, 48, 64)

            val iconImages = iconSizes.mapNotNull { size ->
                classLoader.getResourceAsStream("toolbox$size.argb")?.use { stream ->
                    DBusPixmap.loadPixmap(size, size, stream)
                }
            }

            // The inner try separates registration failures from icon-loading failures in the log.
            // Both paths still return Pointer(0).
            try {
                val trayIcon = registerStatusNotifierItem(
                    "JetBrains Toolbox",
                    iconImages,
                    "toolbox-tray-color",
                    osIntegrationManager.installationPath.toString(),
                    { point -> show(Point(point.x, point.y)) },
                    menuActions
                )

                // Only the first registered item is stored. A later registration is logged but not
                // kept, so hideLinuxTray will not close it.
                if (linuxTray.compareAndSet(null, trayIcon)) {
                    Logger.debug("Tray icon successfully registered")
                } else {
                    Logger.debug("Tray icon already registered")
                }
                Logger.info("Initialized StatusNotifierItem")
            } catch (t: Throwable) {
                Logger.error(t, "Failed to initialize StatusNotifierItem")
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to create tray icon")
        }

        // Publishing a non-null Pointer(0) lets getLocation continue. It then reports Point.zero
        // for Linux.
        return Pointer(0)
    }

    private fun hideLinuxTray() {
        // getAndUpdate clears the reference atomically, so concurrent hide calls close the item at
        // most once.
        val oldTray = linuxTray.getAndUpdate { null }
        if (oldTray != null) {
            Logger.debug("Unregistering StatusNotifierItem $oldTray")
            oldTray.close()
        }
    }

    private fun initWindowsTray(): Pointer {
        // The click lambda captures this variable, so it persists across clicks. Starting from 0
        // lets the first toggle through.
        var lastRequestTime = 0L
        return Win32InteropLibrary.instance.showTrayIcon(
            NativeCallbackHolder.hold(Win32TrayIconQuitCallback(quit)),
            NativeCallbackHolder.hold(Win32TrayIconCallback { _, _, forceShow ->
                statisticsManager.logger.log(
                    Fus.Counters.WindowManagement.trayIconAction,
                    FusEnums.TrayIconActions.SINGLE_CLICK
                )
                // On Windows the click coordinates are ignored, and the point comes from
                // showPointByInsets.
                val point = showPointByInsets
                if (forceShow) {
                    show(point)
                } else {
                    // Ignore toggle requests arriving in quick succession
                    val now = System.currentTimeMillis()
                    val timeSinceLastRequest = now - lastRequestTime
                    // Timing is measured from the last accepted toggle. For example, a click at
                    // 1000 ms is accepted, one at 1200 ms (200 ms later) is skipped, and one at
                    // 1300 ms (300 ms after 1000) is accepted.
                    if (timeSinceLastRequest >= 250) {
                        lastRequestTime = now
                        toggle(point)
                    } else {
                        Logger.info("Skipping repeated toggle request in ${timeSinceLastRequest}ms")
                    }
                }
            })
        ).also { trayIcon ->
            menuActions.forEach { (text, action) ->
                Win32InteropLibrary.instance.addTrayMenuItem(
                    trayIcon,
                    WString(text),
                    NativeCallbackHolder.hold(Win32TrayIconMenuAction(action))
                )
            }
        }
    }

    suspend fun getLocation(): Point {
        // Suspends until initialization has published a non-null handle.
        val pointer = nativePointer.first { it != null }
        val location = nativeTrayLocation(pointer)
        // Any result is returned at once except Point.zero on macOS. That case gets one retry
        // after 100 ms, and the retry's result is returned even if it is still zero.
        if (location != Point.zero || !Os.isMac) {
            return location
        }
        // On macOS the menubar icon location may not be known yet; retry once after a short pause
        delay(100.toDuration(DurationUnit.MILLISECONDS))
        return nativeTrayLocation(pointer)
    }

    /**
     * Adapts the macOS location callback to a suspending call. The other branches resume
     * synchronously.
     */
    private suspend fun nativeTrayLocation(ptr: Pointer?): Point = suspendCancellableCoroutine { continuation ->
        if (ptr == null || ptr == Pointer(0)) {
            Logger.debug { "Native tray icon is not available" }
            continuation.resume(Point.zero)
        } else if (Os.isMac) {
            MacosInteropLibrary.instance.withMenubarIconLocation(ptr, MacOsMenubarIconLocationCallback { x, y ->
                continuation.resume(Point(x.toInt(), y.toInt()))
            })
        } else {
            // On non-mac platforms with a usable handle, the location always comes from
            // showPointByInsets.
            continuation.resume(showPointByInsets)
        }
    }
}
