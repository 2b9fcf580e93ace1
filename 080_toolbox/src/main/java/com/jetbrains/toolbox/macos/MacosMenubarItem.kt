/*
 * Shows a macOS menubar icon through MacosInteropLibrary on construction, forwarding clicks to
 * onClick and adding Action menu entries natively. All JNA callbacks stay in one list next to the
 * native pointer until close hides the icon.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.tray.Menu
import com.jetbrains.toolbox.desktop.tray.MenuItem
import com.sun.jna.Callback
import com.sun.jna.Pointer
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class MacosMenubarItem(
    val icon: Any,
    val tooltip: String?,
    val onClick: (Point, Boolean) -> Unit = { _, _ -> },
    val menu: Menu = Menu(emptyList()),
) : AutoCloseable {

    // Native callbacks held for the lifetime of the item
    private val callbacks: MutableList<Callback> = mutableListOf(MacOsTrayIconCallback { x, y, isRightClick ->
        onClick(Point(x.toInt(), y.toInt()), isRightClick)
    })

    // Runs during construction before init, so the click callback is the list's first entry when
    // handed to the native side.
    internal val nativePointer: Pointer = MacosInteropLibrary.getInstance().showTrayIcon(callbacks.first() as MacOsTrayIconCallback)

    init {
        // Only Action items become native entries; other item kinds are skipped.
        menu.items.forEach {
            when (it) {
                is MenuItem.Action -> {
                    val action = MacOsTrayIconMenuAction { it.perform.invoke() }
                    callbacks.add(action)
                    MacosInteropLibrary.getInstance().insertMenuItem(nativePointer, it.title, action)
                }
            }
        }
    }

    val location: Point
        get() = runBlocking {
            suspendCancellableCoroutine {
                MacosInteropLibrary.getInstance().withMenubarIconLocation(nativePointer, MacOsMenubarIconLocationCallback { x, y ->
                    it.resume(Point(x.toInt(), y.toInt()))
                })
            }
        }

    override fun close() {
        MacosInteropLibrary.getInstance().hideTrayIcon()
    }
}
