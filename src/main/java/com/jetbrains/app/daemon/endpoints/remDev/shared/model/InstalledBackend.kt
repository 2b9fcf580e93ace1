/*
 * Holds one installed backend as a serializable value whose JSON keys are fixed by the SerialName
 * annotations, with equality and hashing over all five fields. A nested mutable Builder collects
 * the fields. The top-level function of the same name runs a configuration block on a fresh
 * Builder and then builds, so the required fields must be set inside that block.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.properties.Delegates

@Serializable
public class InstalledBackend(
  @SerialName("channelId")
  public val channelId: String,
  @SerialName("buildNumber")
  public val buildNumber: String,
  @SerialName("isRunning")
  public val isRunning: Boolean,
  @SerialName("toolName")
  public val toolName: String? = null,
  @SerialName("versionName")
  public val versionName: String? = null,
) {
  override fun toString(): String = buildString {
    append("InstalledBackend(")
    append("channelId=$channelId, ")
    append("buildNumber=$buildNumber, ")
    append("isRunning=$isRunning, ")
    append("toolName=$toolName, ")
    append("versionName=$versionName")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is InstalledBackend) return false
    if (channelId != other.channelId) return false
    if (buildNumber != other.buildNumber) return false
    if (isRunning != other.isRunning) return false
    if (toolName != other.toolName) return false
    if (versionName != other.versionName) return false
    return true
  }

  /**
   * Uses the same five fields as equals, with a null field adding 0, so equal instances always
   * hash alike.
   */
  override fun hashCode(): Int {
    var result = channelId.hashCode()
    result = 31 * result + buildNumber.hashCode()
    result = 31 * result + isRunning.hashCode()
    result = 31 * result + (toolName?.hashCode() ?: 0)
    result = 31 * result + (versionName?.hashCode() ?: 0)
    return result
  }

  public class Builder {
    /**
     * If the block never assigns this, reading it in build throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var channelId: String

    public lateinit var buildNumber: String

    /**
     * A Boolean cannot be lateinit, so notNull makes build throw IllegalStateException if
     * isRunning was never assigned.
     */
    public var isRunning: Boolean by Delegates.notNull()

    public var toolName: String? = null

    public var versionName: String? = null

    internal fun build(): InstalledBackend = InstalledBackend(
      channelId = channelId,
      buildNumber = buildNumber,
      isRunning = isRunning,
      toolName = toolName,
      versionName = versionName,
    )
  }
}

public fun InstalledBackend(block: InstalledBackend.Builder.() -> Unit): InstalledBackend =
    InstalledBackend.Builder().apply(block).build()
