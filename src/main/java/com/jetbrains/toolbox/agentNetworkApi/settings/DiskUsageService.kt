/*
 * Declares an RPC contract for disk usage: two methods stream reports as flows that may emit
 * repeatedly, and four suspend methods request cleanups of backups, the download cache or leftover
 * directories.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface DiskUsageService {
    fun getDiskUsage(): Flow<DiskUsageDto>
    fun getLeftoverTools(): Flow<List<LeftoverToolWithInfoDto>>
    suspend fun cleanBackups()
    suspend fun cleanDownloadCache()
    /**
     * Targets a single leftover tool, whereas cleanAllLeftoverDirectories takes no argument.
     */
    suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto)
    suspend fun cleanAllLeftoverDirectories()
}
