/*
 * Holds the two SSH agent locations, identityAgentPath and sshAuthSock, as a
 * PrepareEnvironmentFailure that kotlinx.serialization writes under the serial name
 * ssh_agent_conflict. toString, equals and hashCode all use exactly these two fields, and the
 * nested Builder collects them before build() creates the value.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("ssh_agent_conflict")
@JsonClassDiscriminator("code")
class PrepareEnvironmentSshAgentConflict(
    @SerialName("identityAgentPath")
    val identityAgentPath: String,
    @SerialName("sshAuthSock")
    val sshAuthSock: String,
) : PrepareEnvironmentFailure {
  override fun toString(): String = buildString {
    append("PrepareEnvironmentSshAgentConflict(")
    append("identityAgentPath=$identityAgentPath, ")
    append("sshAuthSock=$sshAuthSock")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PrepareEnvironmentSshAgentConflict) return false
    if (identityAgentPath != other.identityAgentPath) return false
    if (sshAuthSock != other.sshAuthSock) return false
    return true
  }

  /**
   * Combines the two string hashes as 31 * first + second, so hashes 1 and 2 give 33; this matches
   * equals, which compares the same two fields.
   */
  override fun hashCode(): Int {
    var result = identityAgentPath.hashCode()
    result = 31 * result + sshAuthSock.hashCode()
    return result
  }

  class Builder {
    lateinit var identityAgentPath: String

    lateinit var sshAuthSock: String

    /**
     * Both lateinit properties must be assigned first; reading an unset one here throws
     * UninitializedPropertyAccessException.
     */
    internal fun build(): PrepareEnvironmentSshAgentConflict = PrepareEnvironmentSshAgentConflict(
        identityAgentPath = identityAgentPath,
        sshAuthSock = sshAuthSock,
    )
  }
}
