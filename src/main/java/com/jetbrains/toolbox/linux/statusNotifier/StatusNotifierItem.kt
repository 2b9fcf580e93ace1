/*
 * Serves a tray item's property set over the DBus Properties interface and forwards activation
 * clicks to a callback. All values are built once, at construction, and are never changed.
 */
package com.jetbrains.toolbox.linux.statusNotifier

import com.jetbrains.toolbox.linux.dbus.TOOLBOX_DBUS_NAME
import com.jetbrains.toolbox.linux.dbus.properties
import com.jetbrains.toolbox.linux.image.DBusPixmap
import org.freedesktop.dbus.ObjectPath
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

internal class StatusNotifierItem(
    title: String,
    images: List<DBusPixmap>,
    iconName: String,
    iconThemePath: String,
    menuPath: String,
    private val onActivate: (Int, Int) -> Unit
) : KdeStatusNotifierItem, Properties {
    /**
     * Id takes the last dotted segment of the bus name, so com.jetbrains.toolbox gives toolbox.
     * Menu is wrapped in ObjectPath so that it is sent as an object path rather than as a string.
     */
    private val properties = properties(
            "Id" to TOOLBOX_DBUS_NAME.substringAfterLast('.'),
            "Title" to title,
            "Tooltip" to title,
            "Status" to "Active",
            "Category" to "ApplicationStatus",

            "IconName" to iconName,
            "IconPixmap" to images.toTypedArray(),
            "IconThemePath" to iconThemePath,

            "ItemIsMenu" to false,
            "Menu" to ObjectPath(null, menuPath),

            "WindowId" to UInt32(0)
    )

    override fun getObjectPath(): String = "/StatusNotifierItem"

    /**
     * interfaceName is ignored, and an unknown propertyName yields null.
     */
    override fun <A : Any?> Get(interfaceName: String?, propertyName: String?): A? {
        @Suppress("UNCHECKED_CAST")
        return properties[propertyName] as A?
    }

    /**
     * Writes are ignored, so the properties stay as built.
     */
    override fun <A : Any?> Set(interfaceName: String?, propertyName: String?, value: A) { }

    /**
     * toMap returns a copy, so callers cannot alter the stored properties.
     */
    override fun GetAll(interfaceName: String?): Map<String, Variant<*>> = properties.toMap()

    override fun Activate(x: Int, y: Int) {
        onActivate(x, y)
    }
}
