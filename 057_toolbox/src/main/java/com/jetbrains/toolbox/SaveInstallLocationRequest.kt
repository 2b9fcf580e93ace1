/*
 * Serializable request carrying a single install path string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("saveInstallLocation")
class SaveInstallLocationRequest(
  val installPath: String
) : Marker()
