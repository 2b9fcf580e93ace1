/*
 * Declares a remote settings API. Reads come back either as a Flow that keeps emitting or as a
 * single suspended value. Each setter is a suspend call that changes one setting at a time, so a
 * full proxy change takes several calls.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * kotlinx.rpc uses this annotation to generate a client for the interface, so each call here
 * becomes a remote request.
 */
@Rpc
interface SettingsService {
    /**
     * Returning a Flow streams later settings changes to the caller, not just one snapshot.
     */
    fun getSettings(): Flow<SettingsDto>
    suspend fun getEnvironmentInfo(): EnvironmentDto
    fun getEnvironmentDescription(): Flow<EnvironmentDescriptorDto>
    /**
     * Unlike the Flow above, this suspends once and returns a single descriptor.
     */
    suspend fun getMostRecentEnvironmentDescription(): EnvironmentDescriptorDto
    suspend fun setUpdateAllAutomatically(value: Boolean)
    suspend fun setInstantRollback(value: Boolean)

    suspend fun setInstallLocation(value: String): String
    suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto?

    suspend fun setAllowPatches(value: Boolean)

    suspend fun setLoggingLevel(value: LoggingLevelDto)
    suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto)
    suspend fun setUseStaging(value: Boolean)

    suspend fun throwException()

    // proxy settings
    suspend fun setProxyType(value: ProxyDto.Type)
    suspend fun setProxyConfigurationUrl(value: String)
    suspend fun setProxyHost(value: String)
    suspend fun setProxyPort(value: Int)
    suspend fun setProxyUsername(value: String)
    suspend fun setProxyPassword(value: String)
}
