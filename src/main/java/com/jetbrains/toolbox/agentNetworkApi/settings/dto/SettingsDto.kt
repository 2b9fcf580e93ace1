/*
 * Settings snapshot held as a serializable data class of plain values and nested DTOs, where only
 * loggingLevel may be null.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer needs each nested DTO type to be serializable too.
 */
@Serializable
data class SettingsDto(
    val updateToolsAutomatically: LockableValueDto<Boolean>,
    val instantRollback: Boolean,
    val installLocation: String,
    val defaultInstallLocation: String,
    val allowPatches: Boolean,
    val loggingLevel: LoggingLevelDto?,
    val httpLoggingVerbosity: HttpLoggingVerbosityDto,
    val useStaging: Boolean,
    val proxy: ProxyDto,
    val submitExceptionsAutomatically: Boolean
)
