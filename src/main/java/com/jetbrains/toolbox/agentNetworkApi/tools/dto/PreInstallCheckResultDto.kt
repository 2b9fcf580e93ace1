/*
 * Serializable outcome of a pre-install check, with a localizable reason unless it will succeed.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

/**
 * Sealed, so a when over the three cases needs no else branch.
 */
@Serializable
sealed interface PreInstallCheckResultDto {
  @Serializable
  data object WillSucceedDto : PreInstallCheckResultDto

  @Serializable
  data class MayFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto

  @Serializable
  data class WillFailDto(val reason: LocalizableStringDto) : PreInstallCheckResultDto
}
