/*
 * Maps strings to salted SHA-256 hex digests for usage reporting: blank input comes back as is,
 * other input is hashed once per distinct string and cached, and the salt is read or created on
 * first use.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.ex.stdlib.security.randomBytes
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences
import kotlin.text.toHexString
import org.tinylog.kotlin.Logger

object FusAnonymizer {
    @OptIn(ExperimentalStdlibApi::class)
    private fun hashSha256(salt: ByteArray, data: String): String = MessageDigest.getInstance("SHA-256").run {
        update(salt)
        digest(data.toByteArray()).toHexString()
    }

    // The salt is kept in the user preferences so hashes stay stable across runs
    private fun getOrGenerateSaltFromPrefs(): ByteArray {
        val preferencesKey = "jetbrains"
        val prefs = Preferences.userRoot().node(preferencesKey)
        val id = "feature_usage_event_log_salt_tba"

        // A missing entry gets fresh random bytes, which are stored before being returned.
        return prefs.getByteArray(id, null)
            ?: run {
                val data = randomBytes()
                prefs.putByteArray(id, data)
                Logger.info("Generating new salt for FUS")
                data
            }
    }

    private val salt: ByteArray by lazy { getOrGenerateSaltFromPrefs() }
    private val anonymizedCache = ConcurrentHashMap<String, String>()

    fun anonymize(data: String): String {
        if (data.isBlank()) return data

        return anonymizedCache.computeIfAbsent(data) { hashSha256(salt, it) }
    }
}
