package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * A plugin's accounts. The tokens are the account provider's (kept in the keychain); the accounts are read from
 * [path] once at the start and written back there whenever the provider's list changes.
 */
internal class PluginAuthManagerImpl<A : Account, LoginConfiguration>(
  private val accountProvider: PluginAccountProviderImpl<A, LoginConfiguration>,
  path: Path,
  fileSystem: FileSystem,
  configurationSerializer: AuthManagerConfigurationSerializer<A>,
  coroutineScope: CoroutineScope,
) : PluginAuthManager<A, LoginConfiguration> {
  init {
    coroutineScope.launch(Dispatchers.IO) {
      if (fileSystem.exists(path)) {
        try {
          accountProvider.tryLoadAccounts(configurationSerializer.decode(fileSystem.read(path) { readUtf8() }))
        } catch (e: Exception) {
          Logger.warn(e) { "Failed to load the plugin accounts from $path" }
        }
      }
      accountProvider.accounts.collectLatest { accounts ->
        // No file is made while there is no account to keep.
        if (accounts.isEmpty() && !fileSystem.exists(path)) return@collectLatest
        path.parent?.let { fileSystem.createDirectories(it) }
        fileSystem.write(path) { writeUtf8(configurationSerializer.encode(accounts)) }
      }
    }
  }

  override suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken =
    PluginTokenWrapper(accountProvider.getAuth(accountId, forceRefresh).header)

  override suspend fun logout(accountId: String) {
    accountProvider.logout(accountId)
  }
}
