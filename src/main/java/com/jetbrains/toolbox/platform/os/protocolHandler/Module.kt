package com.jetbrains.toolbox.platform.os.protocolHandler

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The jetbrains://callback/... links that web flows come back on.
 */
val platformOsProtocolHandlerModule = module {
  single { CallbackProtocolHandler.Impl() } binds arrayOf(CallbackProtocolHandler::class, ProtocolHandler::class)
}
