// Stands in for the StatusNotifierItem tray library (org.freedesktop.IStatusNotifierItem): the D-Bus interface a tray host calls on an item.
package org.freedesktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.kde.StatusNotifierItem")
interface IStatusNotifierItem : DBusInterface {
  fun Activate(x: Int, y: Int)

  fun SecondaryActivate(x: Int, y: Int)

  fun ContextMenu(x: Int, y: Int)

  fun Scroll(delta: Int, orientation: String)

  enum class Category { ApplicationStatus }
}
