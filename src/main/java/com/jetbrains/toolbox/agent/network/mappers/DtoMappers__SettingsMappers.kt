/*
 * Converts logging levels and HTTP logging verbosity between the app's types and their network
 * DTOs.
 */
package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import org.tinylog.Level

// Both sides of each pair list the same constant names.
internal fun Level.toDto(): LoggingLevelDto = LoggingLevelDto.valueOf(name)

/**
 * valueOf throws IllegalArgumentException when a received name has no matching Level.
 */
internal fun LoggingLevelDto.toLoggingLevel(): Level = Level.valueOf(name)

internal fun HttpLoggingVerbosity.toDto(): HttpLoggingVerbosityDto = HttpLoggingVerbosityDto.valueOf(name)

internal fun HttpLoggingVerbosityDto.toVerbosity(): HttpLoggingVerbosity = HttpLoggingVerbosity.valueOf(name)
