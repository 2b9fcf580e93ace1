package com.jetbrains.toolbox

import com.jetbrains.app.keychain.LookupResult
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.runBlocking

/**
 * Platform-backed secret store.
 *
 * The default [fetchFromKeychain] and [fetchFromKeychainBlocking] delegate to
 * each other, so an implementation must override at least one of them.
 * Read results are classified as `Found` (non-empty string), `NotFound`
 * (empty string) or `Unavailable` (null); see [fetchFromKeychain] for the mapping.
 */
interface Keychain {
    suspend fun writeToKeychain(key: String, secret: String, service: String = "Toolbox")
    /**
     * runBlocking holds the calling thread until the suspending write finishes.
     */
    fun writeToKeychainBlocking(key: String, secret: String, service: String = "Toolbox") = runBlocking {
        writeToKeychain(key, secret, service)
    }

    suspend fun fetchFromKeychain(key: String, service: String = "Toolbox"): LookupResult<String> {
        val value = fetchFromKeychainBlocking(key, service)
        return when {
            value == null -> LookupResult.Unavailable("unavailable")
            // An empty string means "not found", null means "store unavailable".
            value.isNotEmpty() -> LookupResult.Found(value)
            else -> LookupResult.NotFound("not found")
        }
    }
    /**
     * Any result other than Found comes back as null, so blocking callers cannot tell NotFound
     * from Unavailable.
     */
    fun fetchFromKeychainBlocking(key: String, service: String = "Toolbox"): String? =
        runBlocking { (fetchFromKeychain(key, service) as? LookupResult.Found)?.value }

    suspend fun updateInKeychain(
        key: String,
        service: String,
        transform: suspend (String) -> LookupResult<String>
    ): LookupResult<String> {
        // Only a Found value reaches transform. NotFound and Unavailable pass through unchanged,
        // so a NotFound entry is written back as an empty string below.
        val result = when (val fetched = fetchFromKeychain(key, service)) {
            is LookupResult.Found -> transform(fetched.value)
            else -> fetched
        }
        // Write-back contract:
        // - Found(value)   -> write value.
        // - NotFound       -> clear with empty string.
        // - Unavailable    -> skip.
        when (result) {
            is LookupResult.Found -> writeToKeychain(key, result.value, service)
            is LookupResult.NotFound -> writeToKeychain(key, "", service)
            is LookupResult.Unavailable -> Unit
        }
        // Returns transform's result, or the fetch result when transform did not run.
        return result
    }

    val backend: String
}

// Delegated property backed by a keychain entry; a missing entry reads as an empty string.
inline fun Keychain.prop(key: String, service: String = "Toolbox") = object :
    ReadWriteProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        fetchFromKeychainBlocking(key, service) ?: ""

    // Assignment blocks the calling thread with runBlocking until writeToKeychain returns, so
    // writes finish before the setter returns, like reads.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = runBlocking {
        writeToKeychain(key, value, service)
    }
}
