/*
 * Registers the accounts feature with Koin dependency injection. Lazily created providers, the
 * account manager and the keychain are combined with one eagerly started statistics and
 * notifications component into accountsModule.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.StorageManager

import kotlinx.coroutines.flow.update

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val lazyAccountsModule = module {
    factory {
        SecurityCodeProvider()
    }

    // Factory, so each resolution builds a new ClientProvider with a new SecurityCodeProvider.
    factory {
        ClientProvider(get(), get<SecurityCodeProvider>())
    }


    // One shared instance, resolvable as AccountManager and, through bind, as ProtocolHandler.
    single {
        AccountManagerImpl(
            get(named("accounts")),
            getAll(), get(), get()
        ) as AccountManager
    } bind ProtocolHandler::class

    single {
        val storageManager: StorageManager = get()
        // The preference is read once, when the keychain is first requested.
        val storage = storageManager.storage.value
        val backend = selectBackend(
            appLocalData = get<WellKnownPaths>().toolboxDataLocation.toFile(),
            preferred = storage.preferredKeychain
        )

        // Stores the selected backend's name through an atomic update of the storage flow.
        storageManager.storage.update {
            it.copy(currentKeychain = backend.name)
        }
        KeychainImpl(backend) as Keychain
    }
}

private val eagerAccountsModule = module {
    single(createdAtStart = true) {
        //created eagerly at startup
        AccountStatsAndNotifications(get(), get(), get(), get(), get(), get(), get(), get())
    }
}

val accountsModule = module {
    includes(lazyAccountsModule)
    includes(eagerAccountsModule)
}
