package com.jetbrains.toolbox.linux.statusNotifier

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The D-Bus interface a tray host calls on a status notifier item: a click on the icon at [x], [y].
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
internal interface KdeStatusNotifierItem : DBusInterface {
  fun Activate(x: Int, y: Int)
}
