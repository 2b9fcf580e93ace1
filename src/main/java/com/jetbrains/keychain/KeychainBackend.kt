/*
 * Defines the backend contract and picks one backend for the current platform. Windows and macOS
 * get their native backend regardless of the preferred name. Linux builds KWallet, libsecret and
 * the file fallback and orders them by desktop. The private overload tries the preferred backend,
 * then the others in order, then the fallback, checking isAvailable on each.
 */
package com.jetbrains.keychain

import com.sun.jna.Platform
import java.io.File
import org.slf4j.LoggerFactory

interface KeychainBackend {
    fun getPassword(service: String, account: String): String?
    fun setPassword(service: String, account: String, password: String)
    val isAvailable: Boolean
    val name: String
}

fun selectBackend(appLocalData: File, preferred: String?): KeychainBackend {
    if (Platform.isWindows()) return WindowsKeychainBackend()
    if (Platform.isMac()) return MacosKeychainBackend()
    if (Platform.isLinux()) {
        val kWallet = LinuxKWalletKeychainBackend()
        val libSecret = LinuxLibsecretKeychainBackend()
        val fallback = InsecureKeychainBackend(File(appLocalData, ".securestorage"))

        // Only an exact "KDE" value puts KWallet ahead of libsecret. A null preferred, or one
        // matching no backend name, yields null.
        return if (System.getenv("XDG_CURRENT_DESKTOP") == "KDE") {
            // Prefer the native KDE kwallet
            selectBackend(listOf(kWallet, libSecret, fallback).firstOrNull { it.name == preferred }, fallback, kWallet, libSecret, fallback)
        } else {
            selectBackend(listOf(libSecret, kWallet, fallback).firstOrNull { it.name == preferred }, fallback, libSecret, kWallet, fallback)
        }
    }

    // Reached only when no platform check matched; error throws IllegalStateException.
    error("Unsupported platform")
}

private fun selectBackend(preferred: KeychainBackend?, fallback: KeychainBackend, vararg others: KeychainBackend): KeychainBackend {
    val logger = LoggerFactory.getLogger(KeychainBackend::class.java)

    preferred?.takeIf { it.isAvailable }?.let {
        logger.info("Using preferred keychain backend, ${it.name}")
        return it
    }

    // For example, on a non-KDE desktop with linux-kwallet preferred but unavailable, kWallet and
    // the fallback are skipped, so libSecret is returned if available, else the fallback.
    val candidate = others.firstOrNull { it != preferred && it != fallback && it.isAvailable }
    return if (candidate == null) {
        logger.info("Using fallback keychain backend, ${fallback.name}")
        fallback
    } else {
        logger.info("Using first available keychain backend, ${candidate.name}")
        candidate
    }
}
