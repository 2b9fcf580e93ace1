package com.jetbrains.toolbox.linux.menu

import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import org.freedesktop.IDBusMenu
import org.freedesktop.StatusNotifierItem
import org.freedesktop.dbus.interfaces.Properties

/**
 * The tray icon's context menu over D-Bus (com.canonical.dbusmenu), one clickable item a [ContextMenuItem];
 * served by the StatusNotifierItem library's menu.
 */
internal class DBusMenu private constructor(private val menu: org.freedesktop.DBusMenu) : IDBusMenu by menu, Properties by menu {
  constructor(menuItems: List<ContextMenuItem>) : this(org.freedesktop.DBusMenu(menuItems.map { StatusNotifierItem.MenuItem(it.text, it.action) }))

  override fun getObjectPath(): String = menu.objectPath
}
