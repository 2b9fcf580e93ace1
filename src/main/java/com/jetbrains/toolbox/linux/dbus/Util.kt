/*
 * Opens the session DBus connection and exports objects on it under the Toolbox bus name. register
 * returns a closeable that undoes both the export and the name.
 */
package com.jetbrains.toolbox.linux.dbus

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

internal const val TOOLBOX_DBUS_NAME = "com.jetbrains.toolbox"

internal fun initDBus() = try {
    dbusConnection()

    Logger.info("DBus connection acquired")
} catch (exc: CancellationException) {
    throw exc
} catch (exc: Exception) {
    // Let's not crash now
    Logger.error(exc, "DBus connection failed at application startup")
}

internal fun dbusConnection(): DBusConnection = DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION, true, 1000)
    .apply { changeThreadCount(1) }

/**
 * Each value is wrapped in a Variant. On a repeated key the last pair wins, so ("A" to 1, "A" to
 * 2) gives A -> Variant(2).
 */
internal fun properties(vararg pairs: Pair<String, Any>): Map<String, Variant<*>> = pairs.associate { (key, value) ->
    key to Variant(value)
}

internal fun DBusInterface.register(init: (DBusConnection) -> Unit = {}): AutoCloseable {
    val connection = dbusConnection()
    connection.requestBusName(TOOLBOX_DBUS_NAME)
    connection.exportObject(objectPath, this)

    val deregister = AutoCloseable {
        dbusConnection().apply {
            unExportObject(objectPath)
            releaseBusName(TOOLBOX_DBUS_NAME)
        }
    }

    // If init fails, the export and the bus name are released before the exception is rethrown.
    try {
        init(connection)
    } catch (exc: Exception) {
        deregister.close()
        throw exc
    }

    return deregister
}
