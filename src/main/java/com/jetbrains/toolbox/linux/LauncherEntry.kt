package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.linux.dbus.dbusConnection
import com.jetbrains.toolbox.linux.dbus.properties
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * The launcher API of Linux docks (com.canonical.Unity.LauncherEntry): an Update signal sets the
 * badge on the icon of the application its URI names.
 */
@DBusInterfaceName("com.canonical.Unity.LauncherEntry")
internal interface LauncherEntry : DBusInterface {
  class Update(path: String, appUri: String, properties: Map<String, Variant<*>>) : DBusSignal(path, appUri, properties)
}

/**
 * Shows [count] as the badge of the launcher's Toolbox icon; 0 hides it.
 */
fun linuxSetLauncherEntryBadge(count: Long) {
  try {
    dbusConnection().sendMessage(
      LauncherEntry.Update("/com/jetbrains/toolbox", "application://jetbrains-toolbox.desktop", properties("count" to count, "count-visible" to (count > 0)))
    )
  } catch (e: Exception) {
    Logger.warn(e, "Cannot set the launcher badge")
  }
}
