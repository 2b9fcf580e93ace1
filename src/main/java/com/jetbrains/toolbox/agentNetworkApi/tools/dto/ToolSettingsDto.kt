/*
 * Data class holding one tool's settings for kotlinx serialization, including update choices, a
 * lockable auto-install flag and the install location.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import kotlinx.serialization.Serializable

/**
 * For the class to serialize, every property type must also be serializable, including
 * LockableValueDto<Boolean>, UpdateOptionDto and InstallLocationDto.
 */
@Serializable
data class ToolSettingsDto(
    val title: String,
    val installUpdateAutomatically: LockableValueDto<Boolean>,
    val customName: String?,
    val updateToOptions: List<UpdateOptionDto>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocationDto
)
