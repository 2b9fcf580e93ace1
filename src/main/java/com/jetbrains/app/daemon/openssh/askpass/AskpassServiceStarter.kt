package com.jetbrains.app.daemon.openssh.askpass

import kotlinx.coroutines.CoroutineScope

/**
 * Starts the service that answers the askpass program, for as long as [scope] lives.
 */
interface AskpassServiceStarter {
  fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassServiceInfo
}
