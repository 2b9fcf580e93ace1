/*
 * Registers one Koin singleton of XGateAuthServiceImpl, its four dependencies resolved from the
 * container, bound as XGateAuthService.
 */
package com.jetbrains.toolbox.platform.xgate.impl

import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import org.koin.dsl.bind
import org.koin.dsl.module

val platformXGateModule = module {
    single {
        XGateAuthServiceImpl(
            get(),
            get(),
            get(),
            get()
        )
    } bind XGateAuthService::class
}
