package com.jetbrains.toolbox.rpc

/**
 * Makes an RPC message fit for a log: the values of fields that may hold secrets (passwords,
 * tokens, keys, credentials) are masked, and a very long message is cut.
 */
object KrpcMessageSanitizer {
  private const val MAX_LENGTH = 4096

  private val secretField = Regex(
    "(\\\\*\"[A-Za-z_]*(?:password|passphrase|token|secret|authorization|credential|key)[A-Za-z_]*\\\\*\"\\s*:\\s*\\\\*\")((?:[^\"\\\\]|\\\\.)*?)(\\\\*\")",
    RegexOption.IGNORE_CASE,
  )

  fun sanitize(message: String): String {
    val masked = secretField.replace(message) { it.groupValues[1] + "***" + it.groupValues[3] }
    return if (masked.length > MAX_LENGTH) masked.take(MAX_LENGTH) + "... (${masked.length} chars)" else masked
  }
}
