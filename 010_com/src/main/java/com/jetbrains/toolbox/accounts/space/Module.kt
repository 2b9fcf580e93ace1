/*
 * Registers the Space account singletons with Koin. The login protocol handler is also exposed as
 * a ProtocolHandler, and one account provider is bound under two interfaces.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsSpaceModule = module {
    single { SpaceLoginProtocolHandler(get()) } bind ProtocolHandler::class

    single { SpaceDetailsProvider }

    single {
        // Each get() is resolved by the type of the matching constructor parameter.
        SpaceAccountProviderImpl(get(), get(), get(), get(), get(), get(), get())
    } binds arrayOf(SpaceAccountProvider::class, AccountProvider::class)
}
