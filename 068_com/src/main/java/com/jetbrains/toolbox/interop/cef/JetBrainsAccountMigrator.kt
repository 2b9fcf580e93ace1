/*
 * Calling an instance runs the migrateJetBrainsAccountFromKeychain extension on the account
 * manager, passing the settings manager, download manager, jba and keychain held since
 * construction.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.migrateJetBrainsAccountFromKeychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl

internal class JetBrainsAccountMigrator(val accountManager: AccountManagerImpl, val selfSettingsManager: SettingsManagerImpl,
                                        val downloadManager: DownloadManagerImpl,
                                        val jba: JetBrainsAccountProviderImpl,
                                        private val keychain: KeychainImpl) {
    /**
     * Nothing is returned or caught here, so any exception from the extension call reaches the
     * caller.
     */
    suspend operator fun invoke() {
      accountManager.migrateJetBrainsAccountFromKeychain(selfSettingsManager, downloadManager, jba, keychain)
    }
}
