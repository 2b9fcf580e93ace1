package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.app.os.Os

/**
 * What the about card of a remote environment lists, one row each, in this order.
 */
data class AboutEnvironmentState(
    val os: OsInfo,
    val core: CoreInfo,
    val storage: StorageInfo,
    val agent: AgentInfo,
)

data class OsInfo(val type: Os, val presentableName: String)

/**
 * [build] is the build number of the agent that runs in the environment.
 */
data class AgentInfo(val build: String)
