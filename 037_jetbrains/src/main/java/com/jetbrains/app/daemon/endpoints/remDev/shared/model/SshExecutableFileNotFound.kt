/*
 * Models a file-not-found SSH executable problem with no payload, serialized under the name
 * fileNotFound.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("fileNotFound")
public class SshExecutableFileNotFound : SshExecutableProblem {
  public override fun toString(): String = buildString {
    append("SshExecutableFileNotFound(")
    append(")")
  }

  public override fun equals(other: Any?): Boolean = when {
    this === other -> true
    // Any two instances are equal because the class holds no state.
    other !is SshExecutableFileNotFound -> false
    else -> true
  }

  /**
   * A constant hash gives every instance the same value, consistent with equals.
   */
  public override fun hashCode(): Int = "SshExecutableFileNotFound".hashCode()

  public class Builder {
    internal fun build(): SshExecutableFileNotFound = SshExecutableFileNotFound()
  }
}
