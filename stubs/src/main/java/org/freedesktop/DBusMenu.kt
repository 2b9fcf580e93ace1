// Stands in for the StatusNotifierItem tray library's menu: the dbusmenu protocol (com.canonical.dbusmenu) over dbus-java, one flat list of clickable items.
package org.freedesktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("com.canonical.dbusmenu")
internal interface IDBusMenu : DBusInterface {
  fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): MenuReply<UInt32, MenuLayout>

  fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<MenuItemProperties>

  fun GetProperty(id: Int, name: String): Variant<*>

  fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

  fun EventGroup(events: List<MenuEvent>): List<Int>

  fun AboutToShow(id: Int): Boolean

  fun AboutToShowGroup(ids: List<Int>): MenuReply<List<Int>, List<Int>>
}

/** `(ia{sv}av)`: an item, its properties and its children (each a variant of the same layout). */
internal class MenuLayout(
  @field:Position(0) @JvmField val id: Int,
  @field:Position(1) @JvmField val properties: Map<String, Variant<*>>,
  @field:Position(2) @JvmField val children: List<Variant<*>>,
) : Struct()

/** A reply of two values (dbus-java reads their types from the type arguments). */
internal class MenuReply<A, B>(
  @field:Position(0) @JvmField val first: A,
  @field:Position(1) @JvmField val second: B,
) : Tuple()

internal class MenuItemProperties(
  @field:Position(0) @JvmField val id: Int,
  @field:Position(1) @JvmField val properties: Map<String, Variant<*>>,
) : Struct()

internal class MenuEvent(
  @field:Position(0) @JvmField val id: Int,
  @field:Position(1) @JvmField val eventId: String,
  @field:Position(2) @JvmField val data: Variant<*>,
  @field:Position(3) @JvmField val timestamp: UInt32,
) : Struct()

/**
 * The root has id 0; item i of [items] has id i + 1. The menu never changes, so its revision stays 1.
 */
internal class DBusMenu(private val items: List<StatusNotifierItem.MenuItem>) : IDBusMenu, Properties {
  private val menuProperties: Map<String, Variant<*>> = mapOf(
    "Version" to Variant(UInt32(3)),
    "TextDirection" to Variant("ltr"),
    "Status" to Variant("normal"),
    "IconThemePath" to Variant(emptyArray<String>(), "as"),
  )

  override fun getObjectPath(): String = OBJECT_PATH

  private fun itemProperties(id: Int): Map<String, Variant<*>> =
    if (id == 0) mapOf("children-display" to Variant("submenu"))
    else mapOf("label" to Variant(items[id - 1].text), "enabled" to Variant(true), "visible" to Variant(true))

  private fun filtered(id: Int, propertyNames: List<String>): Map<String, Variant<*>> =
    itemProperties(id).filterKeys { propertyNames.isEmpty() || it in propertyNames }

  private fun layout(id: Int, depth: Int, propertyNames: List<String>): MenuLayout {
    // Only the root (id 0) gets children, so the nested submenus that dbusmenu allows never
    // appear; any depth but 0, including the protocol's -1 for all levels, lists the items one
    // level down.
    val children = if (id == 0 && depth != 0) items.indices.map { Variant(layout(it + 1, depth - 1, propertyNames), LAYOUT_SIGNATURE) } else emptyList()
    return MenuLayout(id, filtered(id, propertyNames), children)
  }

  override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): MenuReply<UInt32, MenuLayout> =
    MenuReply(UInt32(1), layout(parentId, recursionDepth, propertyNames))

  override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<MenuItemProperties> =
    ids.filter { it in 0..items.size }.map { MenuItemProperties(it, filtered(it, propertyNames)) }

  override fun GetProperty(id: Int, name: String): Variant<*> = itemProperties(id).getValue(name)

  override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
    // Only a clicked event on a real item runs its action; the protocol's other events, such as
    // hovered or opened, are ignored.
    if (eventId == "clicked" && id in 1..items.size) items[id - 1].action()
  }

  override fun EventGroup(events: List<MenuEvent>): List<Int> {
    events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
    // Every event goes through Event first; the ids outside 0..items.size come back as the
    // protocol's error list.
    return events.map { it.id }.filterNot { it in 0..items.size }
  }

  override fun AboutToShow(id: Int): Boolean = false

  override fun AboutToShowGroup(ids: List<Int>): MenuReply<List<Int>, List<Int>> =
    MenuReply(emptyList(), ids.filterNot { it in 0..items.size })

  @Suppress("UNCHECKED_CAST")
  override fun <A : Any?> Get(interfaceName: String?, propertyName: String?): A = menuProperties[propertyName] as A

  override fun <A : Any?> Set(interfaceName: String?, propertyName: String?, value: A) {}

  override fun GetAll(interfaceName: String?): Map<String, Variant<*>> = menuProperties

  companion object {
    const val OBJECT_PATH = "/MenuBar"
    private const val LAYOUT_SIGNATURE = "(ia{sv}av)"
  }
}
