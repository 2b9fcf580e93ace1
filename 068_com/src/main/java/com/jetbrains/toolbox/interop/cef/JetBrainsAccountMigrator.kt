package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.migrateJetBrainsAccountFromKeychain
import com.jetbrains.toolbox.keychain.KeychainImpl

internal class JetBrainsAccountMigrator(val accountManager: AccountManagerImpl, val selfSettingsManager: SettingsManagerImpl,
                                        val downloadManager: DownloadManagerImpl,
                                        val jba: JetBrainsAccountProviderImpl,
                                        private val keychain: KeychainImpl) {
    suspend operator fun invoke() {
      accountManager.migrateJetBrainsAccountFromKeychain(selfSettingsManager, downloadManager, jba, keychain)
    }
}
