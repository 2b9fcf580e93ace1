/*
 * Serializable update preferences: a filter and an auto-install flag, default true, stored under
 * key install_automatically.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettings(
  var filter: UpdateFilter = UpdateFilter(),
  @SerialName("install_automatically") var installAutomatically: Boolean = true,
) {
  override fun toString(): String {
    // Field labels come from natively decoded literals; filter contributes its own toString.
    return decode(";ĄĪÍ±pÞ·u") + filter + decode("|ħïÚ\u007fb\u0012û«\u007f") + installAutomatically + ""
  }

  companion object {
    private external fun decode(p: String): String
  }
}
