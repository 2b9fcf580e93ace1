package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to defaults, so automatic installation starts enabled.
 */
@Serializable
data class UpdateSettings(
  val filter: UpdateFilter = UpdateFilter(),
  @SerialName("install_automatically")
  val installAutomatically: Boolean = true,
  /** Set to false when installing an update of the program itself fails. */
  @SerialName("completed_successfully")
  val completedSuccessfully: Boolean = true
)
