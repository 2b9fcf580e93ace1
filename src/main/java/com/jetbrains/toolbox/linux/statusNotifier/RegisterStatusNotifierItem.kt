/*
 * Publishes a tray icon and its context menu over DBus. The menu is exported first, then the item,
 * whose init step announces it to the KDE watcher. The returned closeable tears both down, item
 * first.
 */
package com.jetbrains.toolbox.linux.statusNotifier

import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import com.jetbrains.toolbox.linux.dbus.TOOLBOX_DBUS_NAME
import com.jetbrains.toolbox.linux.dbus.register
import com.jetbrains.toolbox.linux.image.DBusPixmap
import com.jetbrains.toolbox.linux.menu.DBusMenu

internal fun registerStatusNotifierItem(
    title: String,
    images: List<DBusPixmap>,
    iconName: String,
    iconThemePath: String,
    onActivated: (Point) -> Unit,
    menuItems: List<ContextMenuItem>
): AutoCloseable {
    val dbusMenu = DBusMenu(menuItems)
    val statusNotifierItem = StatusNotifierItem(
        title,
        images,
        iconName,
        iconThemePath,
        dbusMenu.objectPath,
        onActivate = { xPoint, yPoint -> onActivated(Point(xPoint, yPoint)) }
    )

    val dbusMenuClosable = dbusMenu.register()
    // A failed item registration has already undone its own export inside register, so only the
    // menu is closed here.
    val statusNotifierMenuItemClosable = try {
        statusNotifierItem.register { connection ->
            KdeStatusNotifierWatcher.getWatcher(connection).RegisterStatusNotifierItem(TOOLBOX_DBUS_NAME)
        }
    } catch (exc: Exception) {
        dbusMenuClosable.close()
        throw exc
    }

    return AutoCloseable {
        try {
            statusNotifierMenuItemClosable.close()
        } finally {
            // This sits inside finally, so the menu is still closed if closing the item throws.
            dbusMenuClosable.close()
        }
    }
}
