/*
 * Serializable snapshot of the agent's build number, operating system and hardware figures,
 * grouped into three nested kotlinx-serializable records that are all required to build the outer
 * one.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentDto(
    val agent: Agent,
    val osDto: OsDto,
    val systemInfoDto: SystemInfoDto,
){
    @Serializable
    data class Agent(
        val buildNumber: String
    )

    @Serializable
    data class OsDto(
        val type: Os,
        val presentableName: String
    )

    /**
     * Only totalMemoryBytes may be null; the disk sizes are always present.
     */
    @Serializable
    data class SystemInfoDto(
        val cpuArch: CpuArch,
        val cpuCores: Int,
        val totalMemoryBytes: Long?,
        val freeDiskSpaceBytes: Long,
        val totalDiskSpaceBytes: Long
    )
}
