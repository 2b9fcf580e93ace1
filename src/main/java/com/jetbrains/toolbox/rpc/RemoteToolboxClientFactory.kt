package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.CoroutineScope

/**
 * Makes the client of one agent connection. [isLightProcessClient] tells whether the agent can be
 * redeployed when it does not fit; [scope] is the scope of the environment connection, in which
 * the RPC client then runs.
 */
fun interface RemoteToolboxClientFactory {
  fun create(remoteToolProcess: RemoteToolboxProcess, isLightProcessClient: Boolean, scope: CoroutineScope): RemoteToolboxClient
}
