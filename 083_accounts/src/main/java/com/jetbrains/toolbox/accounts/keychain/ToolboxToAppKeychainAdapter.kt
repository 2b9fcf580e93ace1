package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.LookupResult

/**
 * Provides a [Keychain] implementation backed by the provided [delegate].
 *
 * @param delegate the Toolbox keychain that reads and writes the secrets
 */
internal class ToolboxToAppKeychainAdapter(
    private val delegate: com.jetbrains.toolbox.Keychain,
) : Keychain {
    /**
     * The key is passed as the keychain account name.
     */
    override suspend fun read(service: String, key: String): LookupResult<String> =
        delegate.fetchFromKeychain(account = key, serviceName = keychainService(service))

    override suspend fun write(service: String, key: String, secret: String) {
        delegate.writeToKeychain(account = key, secret = secret, serviceName = keychainService(service))
    }

    /**
     * A non-empty service gets the "Toolbox: " prefix, so "sync" becomes "Toolbox: sync". Reads
     * and writes share this mapping, so both reach the same entry.
     */
    private fun keychainService(service: String): String = if (service.isEmpty()) {
        // An empty service name falls back to the plain constant name.
        "Toolbox"
    } else {
        "Toolbox: $service"
    }
}
