/*
 * Registers a Koin module that supplies the agent version string, qualified by agentVersionName,
 * built by strictAgentVersion from the snapshot flag, an artifacts hash and a latest version.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.rpc.agentVersionName
import com.jetbrains.toolbox.rpc.strictAgentVersion
import org.koin.dsl.module

internal val rpcAgentVersionModule = module {
  single<String>(agentVersionName) {
    Build.isSNAPSHOT().strictAgentVersion(
      artifactsHash = "e926b2e06a169eecd075c9d567ee9571c72c5ccb5bcf134b1d4f9a70b70035e3",
      latestAgentVersion = "3.6.1.85592",
    )
  }
}
