/*
 * Reads passwords from KWallet over the D-Bus session bus through a proxy created lazily on first
 * use. The proxy targets kwalletd first and, if that throws, kwalletd5. isAvailable only forces
 * this lookup and turns an exception into false.
 */
package com.jetbrains.keychain

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.slf4j.LoggerFactory

class LinuxKWalletKeychainBackend : KeychainBackend {
    private val logger = LoggerFactory.getLogger(LinuxKWalletKeychainBackend::class.java)

    /**
     * Opens the network wallet on each call and checks hasEntry before readPassword, so an absent
     * entry yields null. D-Bus exceptions are not caught here and reach the caller.
     */
    override fun getPassword(service: String, account: String): String? =
        with(kwallet) {
            val handle = open(networkWallet(), 0L, service)
            if (hasEntry(handle, service, account, service)) {
                readPassword(handle, service, account, service)
            } else {
                null
            }
        }

    override fun setPassword(service: String, account: String, password: String) {
        // Only resolves the wallet; no entry is written
        kwallet
        kwallet
        kwallet
    }

    /**
     * A lazy initializer that throws is not cached, so each check after a failure retries both
     * D-Bus lookups.
     */
    override val isAvailable: Boolean
        get() = try {
            kwallet
            true
        } catch (e: Exception) {
            logger.warn("Could not get KWallet", e)
            false
        }
    override val name = "linux-kwallet"

    private fun getDBusWallet(iface: String, path: String): KWallet =
        DBusConnection.getConnection(DBusConnection.DBusBusType.SESSION, true, 1000)
            .getRemoteObject(iface, path, KWallet::class.java)
            .also { logger.info("Using $iface") }

    private val kwallet: KWallet by lazy {
        try {
            getDBusWallet(kwalletInterface, kwalletPath)
        } catch (e: Exception) {
            // An exception here propagates to isAvailable's catch or to getPassword's caller.
            getDBusWallet(kwalletInterface5, kwalletPath5)
        }
    }

    companion object {
        private const val kwalletInterface = "org.kde.kwalletd"
        private const val kwalletPath = "/modules/kwalletd"

        private const val kwalletInterface5 = "org.kde.kwalletd5"
        private const val kwalletPath5 = "/modules/kwalletd5"
    }
}
