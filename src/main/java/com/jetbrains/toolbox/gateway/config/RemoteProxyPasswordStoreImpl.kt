package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Keeps a remote environment's proxy password in the keychain, one entry per environment: the key
 * is "remote-proxy-<provider id>:<environment id>" (the local proxy password is "system-proxy").
 */
class RemoteProxyPasswordStoreImpl(
    private val keychain: Keychain,
    private val devEnvironmentId: DevEnvironmentId,
) : RemoteProxyPasswordStore {
    override suspend fun publishProxyPassword(password: String) {
        keychain.writeToKeychain("remote-proxy-${devEnvironmentId.providerId.id}:${devEnvironmentId.environmentId}", password)
    }
}
