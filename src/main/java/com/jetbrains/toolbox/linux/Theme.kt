/*
 * Reads the desktop portal's color-scheme setting over the D-Bus session bus and turns it into a
 * dark-mode flag. linuxThemeFlow emits the current value first, then emits again for each matching
 * SettingChanged signal until the collector cancels, at which point the handler is removed. Values
 * arrive as possibly nested Variants, which are unwrapped to a UInt32 and mapped to a Boolean.
 */
package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.linux.dbus.dbusConnection
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

private const val THEME_NAMESPACE = "org.freedesktop.appearance"
private const val THEME_KEY = "color-scheme"

val linuxThemeFlow: Flow<Boolean> = callbackFlow {
    // If this initial read throws, the flow fails before any signal handler is registered.
    val initialDark = getLinuxThemeIsDark()
    send(initialDark)

    Logger.debug { "Initial Linux theme set to isDark=$initialDark" }

    val colorSchemeHandler = DBusSigHandler<ISettings.SettingChanged> {
        Logger.debug("Received signal: $it")
        if (it.namespace == THEME_NAMESPACE && it.key == THEME_KEY) {
            val dark = isDark(it.value)
            // The handler is a plain callback rather than a suspending block, so it uses trySend
            // instead of send.
            trySend(dark)
            Logger.debug("Linux theme changed to isDark=$dark")
        }
    }

    val sessionBus = dbusConnection()

    // With no connection, no handler is added and the flow emits only the initial value.
    sessionBus?.addSigHandler(ISettings.SettingChanged::class.java, colorSchemeHandler)

    Logger.debug("Linux theme listener set")

    awaitClose {
        try {
            sessionBus?.removeSigHandler(ISettings.SettingChanged::class.java, colorSchemeHandler)
            Logger.debug("Linux theme listener removed")
        } catch (t: Throwable) {
            Logger.warn(t, "Error removing Linux theme listener: ${t.message}")
        }
    }
}

fun getLinuxThemeIsDark(): Boolean {
    try {
        val remote = dbusConnection()?.getRemoteObject(
            "org.freedesktop.portal.Desktop", "/org/freedesktop/portal/desktop",
            ISettings::class.java
        )
        val variant: Variant<*>? =
            remote?.Read("org.freedesktop.appearance", "color-scheme")

        // A missing connection or an absent value counts as dark.
        return variant?.let { isDark(it) } ?: true
    } catch (throwable: Throwable) {
        Logger.debug(throwable) { "Can't get theme from remote" }
        // Any failure, including a D-Bus error, reaches the caller as an IllegalStateException.
        throw IllegalStateException("Can't get theme from remote", throwable)
    }
}

/**
 * Recurses through Variants that wrap Variants until it reaches a UInt32, and returns null for any
 * other payload.
 */
private fun unpackUInt32(variant: Variant<*>): UInt32? {
    return when (val value = variant.value) {
        is UInt32 -> value
        is Variant<*> -> unpackUInt32(value)
        else -> null
    }
}

private fun isDark(uInt32: UInt32): Boolean {
    // Portal color-scheme values: 0 = no preference, 1 = prefer dark, 2 = prefer light
    return when (uInt32.toInt()) {
        1 -> true
        2 -> false
        0 -> {
            Logger.debug("The system reports there is no preference for color-scheme, treating it as isDark=false")
            false
        }

        else -> {
            Logger.debug("Unknown UInt32 for color-scheme ($uInt32), treating it as isDark=false")
            false
        }
    }
}

/**
 * A payload that cannot be unpacked defaults to dark, while a readable 0 or an unknown number maps
 * to light.
 */
private fun isDark(variant: Variant<*>): Boolean {
    val uInt32 = unpackUInt32(variant)
    if (uInt32 == null) {
        Logger.warn("Can't unpack UInt32 for $variant")
        // don't crash because of this, but log and assume a default
        return true
    }
    return isDark(uInt32)
}
