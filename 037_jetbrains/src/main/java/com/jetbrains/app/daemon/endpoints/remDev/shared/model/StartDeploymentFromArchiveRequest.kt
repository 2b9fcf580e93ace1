/*
 * Serializable request model holding a tool id, a deployment target, a backend archive path and
 * two optional settings, with value-based equality and a mutable Builder that the top-level DSL
 * function fills and then turns into a request via build(). Each field serializes under its Kotlin
 * name, and omitted optional fields decode as null.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class StartDeploymentFromArchiveRequest(
  @SerialName("toolId")
  public val toolId: String,
  @SerialName("target")
  public val target: DeploymentTarget,
  @SerialName("backendArchivePath")
  public val backendArchivePath: String,
  @SerialName("frontendEelRoot")
  public val frontendEelRoot: String? = null,
  @SerialName("ijLightMode")
  public val ijLightMode: IjLightMode? = null,
) {
  override fun toString(): String = buildString {
    append("StartDeploymentFromArchiveRequest(")
    append("toolId=$toolId, ")
    append("target=$target, ")
    append("backendArchivePath=$backendArchivePath, ")
    append("frontendEelRoot=$frontendEelRoot, ")
    append("ijLightMode=$ijLightMode")
    append(")")
  }

  /**
   * Compares all five properties by value, so two separately built requests with equal fields are
   * equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StartDeploymentFromArchiveRequest) return false
    if (toolId != other.toolId) return false
    if (target != other.target) return false
    if (backendArchivePath != other.backendArchivePath) return false
    if (frontendEelRoot != other.frontendEelRoot) return false
    if (ijLightMode != other.ijLightMode) return false
    return true
  }

  /**
   * Combines the same five properties as equals with multiplier 31, counting a null optional as 0,
   * so equal requests get equal hashes.
   */
  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + target.hashCode()
    result = 31 * result + backendArchivePath.hashCode()
    result = 31 * result + (frontendEelRoot?.hashCode() ?: 0)
    result = 31 * result + (ijLightMode?.hashCode() ?: 0)
    return result
  }

  public class Builder {
    public lateinit var toolId: String

    public lateinit var target: DeploymentTarget

    public lateinit var backendArchivePath: String

    public var frontendEelRoot: String? = null

    public var ijLightMode: IjLightMode? = null

    /**
     * Throws UninitializedPropertyAccessException if toolId, target or backendArchivePath was
     * never assigned, while the two optional fields fall back to null.
     */
    internal fun build(): StartDeploymentFromArchiveRequest = StartDeploymentFromArchiveRequest(
        toolId = toolId,
        target = target,
        backendArchivePath = backendArchivePath,
        frontendEelRoot = frontendEelRoot,
        ijLightMode = ijLightMode
    )
  }
}
