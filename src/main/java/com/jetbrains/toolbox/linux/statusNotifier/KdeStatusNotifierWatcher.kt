/*
 * Proxy for the KDE StatusNotifierWatcher service. getWatcher binds it to the service's well-known
 * bus name and object path, and RegisterStatusNotifierItem announces an item by its bus name.
 */
package com.jetbrains.toolbox.linux.statusNotifier

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusInterface

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
internal interface KdeStatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(serviceName: String?)
    companion object {
        fun getWatcher(connection: DBusConnection): KdeStatusNotifierWatcher = connection.getRemoteObject(
                "org.kde.StatusNotifierWatcher",
                "/StatusNotifierWatcher",
                KdeStatusNotifierWatcher::class.java
        )
    }
}
