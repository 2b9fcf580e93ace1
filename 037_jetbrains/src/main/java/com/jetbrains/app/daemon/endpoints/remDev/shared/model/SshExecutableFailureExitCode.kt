/*
 * Models an SSH executable problem that carries a process exit code. It is serialized under the
 * name failureExitCode, compares by exitCode alone, and has a builder for DSL-style construction.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.properties.Delegates

@Serializable
@SerialName("failureExitCode")
public class SshExecutableFailureExitCode(@SerialName("exitCode") public val exitCode: Int) : SshExecutableProblem {
  public override fun toString(): String = buildString {
    append("SshExecutableFailureExitCode(")
    append("exitCode=" + exitCode)
    append(")")
  }

  public override fun equals(other: Any?): Boolean = when {
    this === other -> true
    other !is SshExecutableFailureExitCode -> false
    // Two instances with the same exitCode are equal, which keeps equals consistent with hashCode.
    exitCode != other.exitCode -> false
    else -> true
  }

  public override fun hashCode(): Int = exitCode.hashCode()

  public class Builder {
    // Because of Delegates.notNull, build() throws IllegalStateException if exitCode was never
    // assigned.
    public var exitCode: Int by Delegates.notNull<Int>()

    internal fun build(): SshExecutableFailureExitCode = SshExecutableFailureExitCode(exitCode)
  }
}
