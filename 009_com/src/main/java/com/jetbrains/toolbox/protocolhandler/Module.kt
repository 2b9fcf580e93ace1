/*
 * Registers one Koin singleton JetBrainsProtocolHandler built from every bound ProtocolHandler.
 */
package com.jetbrains.toolbox.protocolhandler

import org.koin.dsl.module

val protocolHandlerModule = module {
    single { JetBrainsProtocolHandler(getAll<ProtocolHandler>()) }
}
