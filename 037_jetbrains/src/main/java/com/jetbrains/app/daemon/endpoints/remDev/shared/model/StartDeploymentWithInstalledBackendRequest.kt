/*
 * Describes a serializable request to start a deployment from an installed backend, carrying tool,
 * build number, target and installed channel, plus two optional fields that stay null when missing
 * from input. Equality, hashing and text form are written by hand over all six properties, so the
 * class behaves like a data class. The nested Builder collects properties by name, then build()
 * passes them to the constructor.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StartDeploymentWithInstalledBackendRequest(
  @SerialName("toolId") val toolId: String,
  @SerialName("buildNumber") val buildNumber: String,
  @SerialName("target") val target: DeploymentTarget,
  @SerialName("installedChannelId") val installedChannelId: String,
  @SerialName("frontendEelRoot") val frontendEelRoot: String? = null,
  @SerialName("ijLightMode") val ijLightMode: IjLightMode? = null,
) {
  override fun toString(): String = buildString {
    append("StartDeploymentWithInstalledBackendRequest(")
    append("toolId=$toolId, ")
    append("buildNumber=$buildNumber, ")
    append("target=$target, ")
    append("installedChannelId=$installedChannelId, ")
    append("frontendEelRoot=$frontendEelRoot, ")
    append("ijLightMode=$ijLightMode")
    append(")")
  }

  /**
   * Checks the same fields hashCode uses, so equal requests hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StartDeploymentWithInstalledBackendRequest) return false
    if (toolId != other.toolId) return false
    if (buildNumber != other.buildNumber) return false
    if (target != other.target) return false
    if (installedChannelId != other.installedChannelId) return false
    if (frontendEelRoot != other.frontendEelRoot) return false
    if (ijLightMode != other.ijLightMode) return false
    return true
  }

  /**
   * Combines the six fields with multiplier 31 in declaration order; a null optional field
   * contributes 0.
   */
  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + buildNumber.hashCode()
    result = 31 * result + target.hashCode()
    result = 31 * result + installedChannelId.hashCode()
    result = 31 * result + (frontendEelRoot?.hashCode() ?: 0)
    result = 31 * result + (ijLightMode?.hashCode() ?: 0)
    return result
  }

  class Builder {
    lateinit var toolId: String
    lateinit var buildNumber: String
    lateinit var target: DeploymentTarget
    lateinit var installedChannelId: String
    var frontendEelRoot: String? = null
    var ijLightMode: IjLightMode? = null

    /**
     * The four lateinit properties must all be assigned first; reading an unassigned one here
     * throws UninitializedPropertyAccessException.
     */
    internal fun build(): StartDeploymentWithInstalledBackendRequest =
      StartDeploymentWithInstalledBackendRequest(toolId, buildNumber, target, installedChannelId, frontendEelRoot, ijLightMode)
  }
}
