/*
 * Models a problem variant that holds only an optional message. Equality and hash code depend on
 * the message alone. A nested builder plus a top-level factory function let callers set the
 * message inside a lambda, after which build creates the instance.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("generic")
class SshExecutableGenericProblem(@SerialName("message") val message: String? = null) : SshExecutableProblem {
  override fun toString(): String {
    return "SshExecutableGenericProblem(" +
      "message=${message}" +
      ")"
  }

  override fun equals(other: Any?): Boolean {
    if (other !is SshExecutableGenericProblem) {
      return false
    }
    if (message != other.message) {
      return false
    }
    return true
  }

  override fun hashCode(): Int {
    // A null message hashes to 0, which matches equals, where two problems with no message compare
    // equal.
    val result = message?.hashCode() ?: 0
    return result
  }

  class Builder {
    var message: String? = null

    constructor() {
    }
  
    internal fun build(): SshExecutableGenericProblem {
      return SshExecutableGenericProblem(
        message = message,
      )
    }
  }
}

fun SshExecutableGenericProblem(block: SshExecutableGenericProblem.Builder.() -> Unit): SshExecutableGenericProblem {
  return SshExecutableGenericProblem.Builder().apply(block).build()
}
