/*
 * Shows a tray icon for the current platform when enabled, wiring its clicks to the window-toggle
 * and quit callbacks passed to the constructor. On macOS and Windows the native layer returns a
 * pointer that is kept, and withLocation later uses it to ask where the icon is. Linux and the
 * disabled case store a zero pointer, so withLocation then always reports Point.zero. On Linux a
 * StatusNotifierItem is tried first and a native AppIndicator second, and any failure there is
 * logged instead of thrown.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropMacOs.MacOsTrayIconCallback
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.win32.Win32TrayIconCallback as TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.desktop.tray.TrayIconRefProvider
import com.sun.jna.Pointer
import com.sun.jna.WString
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItem.MenuItem
import org.tinylog.kotlin.Logger

class TrayIcon(
  enabled: Boolean,
  themeManager: ThemeManager,
  uiGlobalState: UIGlobalState,
  i18n: I18n,
  toggleWindowVisibility: (Point, Boolean) -> Unit,
  quit: () -> Unit
) : TrayIconRefProvider {


  /**
   * Native icon handle; Pointer(0L) marks that no native handle is held, which withLocation checks
   * before asking for a location.
   */
  private val trayIconPtr: Pointer

  override fun getTrayIconPtr(): Pointer = trayIconPtr

  init {
    if (enabled && OS.isMac()) {
      // Raw menubar coordinates are shifted before toggling: left 1000 and down 22 become
      // Point(780, 27); withLocation applies the same shift.
      trayIconPtr = NativeInteropMacOs.showTrayIcon(
        themeManager.nativeThemeCallback,
        NativeCallbackHolder.hold(
          MacOsTrayIconCallback { left, down, forceShow ->
            toggleWindowVisibility(Point(left.toInt() - 220, down.toInt() + 5), forceShow)
          }
        )
      )
    } else if (enabled && OS.isLinux()) {
      // Catches failures in building the menu, loading icons or in both tray attempts, so a broken
      // tray never stops construction.
      try {
        val trayMenu = listOf(
          MenuItem(i18n.tr("Open Toolbox")) { toggleWindowVisibility(Point.zero, true) },
          MenuItem(i18n.tr("Quit Toolbox")) { quit() },
        )

        // Sizes whose resource is missing give null and are dropped by mapNotNull, so the list may
        // be shorter or empty.
        val toolboxIcons = listOf(16, 22, 24, 32, 48, 64).mapNotNull { iconSize ->
          Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox$iconSize.argb")?.use { inputStream ->
            IconLoader.loadPixmap(iconSize, iconSize, inputStream)
          }
        }

        // If StatusNotifierItem construction throws, the native AppIndicator is tried with the
        // same two labels and actions.
        try {
          StatusNotifierItem(
            id = "com.example.app",
            title = "Example App",
            category = IStatusNotifierItem.Category.ApplicationStatus,
            icons = toolboxIcons,
            customIconName = "toolbox-tray-color",
            iconThemePath = StandardPaths.applicationDir.absolutePath,
            menu = trayMenu
          ).apply {
            // Activation always forces the window to show at the click position.
            onActivate { (_, x, y) -> toggleWindowVisibility(Point(x, y), true) }
            Logger.info("Initialized StatusNotifierItem $this")
          }
        } catch (t: Throwable) {
          Logger.info(t, "Fallback to native AppIndicator")
          NativeInteropLinux.showTrayIcon(
            i18n.tr("Open Toolbox"),
            i18n.tr("Quit Toolbox"),
            NativeCallbackHolder.hold(TrayIconQuitCallback {
              quit()
            }),
            NativeCallbackHolder.hold(TrayIconCallback { xPosition, yPosition, _ ->
              toggleWindowVisibility(Point(xPosition, yPosition), true)
            })
          )
        }
      } catch (t: Throwable) {
        Logger.error(t, "Failed to create tray icon")
      }

      // Set after both attempts whatever their outcome, so Linux never keeps a handle.
      trayIconPtr = Pointer(0L)
    } else if (enabled && OS.isWindows()) {
      // Unlike the Linux fallback, Windows passes the callback's forceShow flag through.
      trayIconPtr = NativeInteropWin32.showTrayIcon(
        WString(i18n.tr("Open Toolbox")),
        WString(i18n.tr("Quit Toolbox")),
        NativeCallbackHolder.hold(TrayIconQuitCallback {
          quit()
        }),
        NativeCallbackHolder.hold(TrayIconCallback { xPosition, yPosition, forceShow ->
          toggleWindowVisibility(Point(xPosition, yPosition), forceShow)
        })
      )

      // removes the native tray icon when the JVM shuts down
      Runtime.getRuntime().addShutdownHook(thread(start = false) {
        NativeInteropWin32.removeTrayIcon(trayIconPtr)
      })

      // Started only after trayIconPtr is assigned, in the uiGlobalState coroutine scope.
      uiGlobalState.launch {
        trayIconEvents()
      }
    } else {
      trayIconPtr = Pointer(0L)
    }
  }

  /**
   * Calls action exactly once per branch shown: with the native location on Windows or macOS,
   * otherwise with Point.zero.
   */
  fun withLocation(action: (Point) -> Unit) {
    if (trayIconPtr != Pointer(0L)) {
      if (OS.isWindows()) {
        NativeInteropWin32.withTrayIconLocation(trayIconPtr) { x, y ->
          action(Point(x, y))
        }
      } else if (OS.isMac()) {
        NativeInteropMacOs.withMenubarIconLocation(trayIconPtr) { left, down ->
          action(Point(left.toInt() - 220, down.toInt() + 5))
        }
      } else {
        action(Point.zero)
      }
    } else {
      action(Point.zero)
    }
  }
}
