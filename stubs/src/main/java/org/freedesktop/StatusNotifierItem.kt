// Stands in for the StatusNotifierItem tray library (org.freedesktop.StatusNotifierItem): a tray icon with a menu, shown over the session D-Bus (dbus-java) by the StatusNotifierItem protocol.
package org.freedesktop

import java.util.concurrent.CopyOnWriteArrayList
import org.freedesktop.dbus.ObjectPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
internal interface StatusNotifierWatcher : DBusInterface {
  fun RegisterStatusNotifierItem(service: String)
}

/**
 * Exports the item and its menu on a connection of its own to the session bus and registers them
 * with the tray's watcher; throws when there is no session bus or no watcher, so the caller can
 * take another way. The item stays shown for the life of the process.
 */
class StatusNotifierItem(
  id: String,
  title: String,
  category: IStatusNotifierItem.Category,
  icons: List<Pixmap>,
  iconThemeName: String,
  resourcePath: String,
  menuItems: List<MenuItem>,
) : IStatusNotifierItem, Properties {
  class MenuItem(val text: String, val action: () -> Unit)

  /** Where the host asks the item to activate, in screen coordinates. */
  data class Activation(val item: StatusNotifierItem, val x: Int, val y: Int)

  private val activateListeners = CopyOnWriteArrayList<(Activation) -> Unit>()

  private val properties: Map<String, Variant<*>> = mapOf(
    "Category" to Variant(category.name),
    "Id" to Variant(id),
    "Title" to Variant(title),
    "Status" to Variant("Active"),
    "WindowId" to Variant(UInt32(0)),
    "IconName" to Variant(iconThemeName),
    "IconThemePath" to Variant(resourcePath),
    "IconPixmap" to Variant(icons, "a(iiay)"),
    "ItemIsMenu" to Variant(false),
    "Menu" to Variant(ObjectPath("", DBusMenu.OBJECT_PATH), "o"),
  )

  init {
    val connection = DBusConnection.newConnection(DBusConnection.DBusBusType.SESSION)
    try {
      connection.exportObject(DBusMenu.OBJECT_PATH, DBusMenu(menuItems))
      connection.exportObject(OBJECT_PATH, this)
      val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
      connection.requestBusName(busName)
      connection.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
        .RegisterStatusNotifierItem(busName)
    } catch (t: Throwable) {
      connection.disconnect()
      throw t
    }
  }

  fun onActivate(listener: (Activation) -> Unit) {
    activateListeners += listener
  }

  override fun getObjectPath(): String = OBJECT_PATH

  override fun Activate(x: Int, y: Int) {
    activateListeners.forEach { it(Activation(this, x, y)) }
  }

  override fun SecondaryActivate(x: Int, y: Int) {}

  override fun ContextMenu(x: Int, y: Int) {}

  override fun Scroll(delta: Int, orientation: String) {}

  @Suppress("UNCHECKED_CAST")
  override fun <A : Any?> Get(interfaceName: String?, propertyName: String?): A = properties[propertyName] as A

  override fun <A : Any?> Set(interfaceName: String?, propertyName: String?, value: A) {}

  override fun GetAll(interfaceName: String?): Map<String, Variant<*>> = properties

  private companion object {
    const val OBJECT_PATH = "/StatusNotifierItem"
  }
}
