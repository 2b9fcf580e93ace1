package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.rpc.agentVersionName
import com.jetbrains.toolbox.rpc.strictAgentVersion

import org.koin.dsl.module

internal val rpcAgentVersionModule = module {
  // Qualified by agentVersionName, so lookups must pass that same qualifier.
  single(agentVersionName) {
    strictAgentVersion(Build.isSNAPSHOT, "d8bb4b06873c66ba6fb561da76c4863d40db89e3dbc4acb70b5351b4fd2f2267", "3.7.2.87231")
  }
}
