package com.jetbrains.keychain

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The calls of the KDE wallet daemon's D-Bus interface that the KWallet backend makes.
 */
@DBusInterfaceName("org.kde.KWallet")
interface KWallet : DBusInterface {
  fun networkWallet(): String

  /**
   * Opens [wallet] for [appid]; the handle it returns names the wallet in the other calls.
   */
  fun open(wallet: String, wId: Long, appid: String): Int

  fun hasEntry(handle: Int, folder: String, key: String, appid: String): Boolean

  fun readPassword(handle: Int, folder: String, key: String, appid: String): String
}
