package com.jetbrains.toolbox.linux

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/**
 * The desktop portal's settings (org.freedesktop.portal.Settings): the theme reads the
 * appearance color-scheme and follows its changes.
 */
@DBusInterfaceName("org.freedesktop.portal.Settings")
interface ISettings : DBusInterface {
  fun Read(namespace: String, key: String): Variant<*>

  class SettingChanged(path: String, val namespace: String, val key: String, val value: Variant<*>) :
    DBusSignal(path, namespace, key, value)
}
