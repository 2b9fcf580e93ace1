package com.jetbrains.toolbox.entry

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update
import org.koin.dsl.module

/**
 * The application's Keychain: the backend preferred in the storage when it works here, else the
 * platform's; the one chosen is recorded as the current keychain.
 */
val appKeychainModule = module {
  single<Keychain> {
    val storageManager = get<StorageManager>()
    val backend = selectBackend(
      get<WellKnownPaths>().toolboxDataLocation.toFile(),
      storageManager.storage.value.preferredKeychain,
    )
    storageManager.storage.update { it.copy(currentKeychain = backend.name) }
    KeychainImpl(backend)
  }
}
