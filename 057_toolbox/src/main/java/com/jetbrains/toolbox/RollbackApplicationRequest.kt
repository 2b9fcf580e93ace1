/*
 * Serializable request carrying an application ID and a build number, both as strings.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rollbackApplication")
class RollbackApplicationRequest(
  val applicationId: String,
  val buildNumber: String
) : Marker()
