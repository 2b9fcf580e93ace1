/*
 * Holds an SSH executable path and the SshExecutableProblem found for it, as a
 * PrepareEnvironmentFailure serialized under the name ssh_executable_error. toString, equals and
 * hashCode use both fields. The top-level function of the same name gives a builder-style
 * alternative to the constructor: it runs a configuration block on a Builder, then calls the
 * internal build().
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("ssh_executable_error")
@JsonClassDiscriminator("code")
class PrepareEnvironmentSshExecutableError(
    @SerialName("path")
    val path: String,
    @SerialName("problem")
    val problem: SshExecutableProblem,
) : PrepareEnvironmentFailure {
  override fun toString(): String = buildString {
    append("PrepareEnvironmentSshExecutableError(")
    append("path=$path, ")
    append("problem=$problem")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PrepareEnvironmentSshExecutableError) return false
    if (path != other.path) return false
    // problem is compared with its own equals, so SshExecutableProblem's notion of equality
    // decides this result.
    if (problem != other.problem) return false
    return true
  }

  override fun hashCode(): Int {
    var result = path.hashCode()
    result = 31 * result + problem.hashCode()
    return result
  }

  class Builder {
    lateinit var path: String

    lateinit var problem: SshExecutableProblem

    /**
     * Throws UninitializedPropertyAccessException if path or problem was never assigned.
     */
    internal fun build(): PrepareEnvironmentSshExecutableError = PrepareEnvironmentSshExecutableError(
        path = path,
        problem = problem,
    )
  }
}

/**
 * Creates a [PrepareEnvironmentSshExecutableError] configured by [block].
 */
fun PrepareEnvironmentSshExecutableError(block: PrepareEnvironmentSshExecutableError.Builder.() -> Unit): PrepareEnvironmentSshExecutableError {
  // Each call gets a fresh Builder, so the block configures only this instance, and a block that
  // leaves a field unset makes build() throw.
  val builder = PrepareEnvironmentSshExecutableError.Builder()
  builder.block()
  return builder.build()
}
