/*
 * Registers Koin singletons for Space sign-in: a protocol handler, a details provider, and an
 * account provider resolvable under two interfaces.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsSpaceModule = module {
    singleOf(::SpaceLoginProtocolHandler) bind ProtocolHandler::class
    single { SpaceDetailsProvider }
    // binds lets callers asking for either SpaceAccountProvider or AccountProvider receive this
    // same single instance.
    singleOf(::SpaceAccountProviderImpl) binds arrayOf(SpaceAccountProvider::class, AccountProvider::class)
}
