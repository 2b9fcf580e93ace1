package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult

/** Tells whether the IDE Services server of a machine config answers (onboarding's connection test). */
interface EnterpriseServerReachabilityChecker {
    /** Throws when the server gives no successful answer. */
    suspend fun checkServerReachability(machineConfig: TbeMachineConfig)
}

class EnterpriseServerReachabilityCheckerImpl(private val downloadManager: DownloadManager) : EnterpriseServerReachabilityChecker {
    override suspend fun checkServerReachability(machineConfig: TbeMachineConfig) {
        val (result, _) = downloadManager.createSession().getAsync(machineConfig.tbeServerUrl, 0L, null, machineConfig.overriddenAuthorization)
        if (result !is DownloadResult.Downloaded) error("IDE Services server ${machineConfig.tbeServerUrl} is not reachable: $result")
    }
}
