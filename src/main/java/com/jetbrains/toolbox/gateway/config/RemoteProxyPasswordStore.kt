package com.jetbrains.toolbox.gateway.config

/**
 * Where a remote environment's proxy password is kept on this side (RawInterfaces.remoteProxyPasswordStore);
 * RemoteProxySettingsViewModel publishes each new password to it besides sending it to the environment.
 */
interface RemoteProxyPasswordStore {
    suspend fun publishProxyPassword(password: String)
}
