package com.jetbrains.toolbox.common.extensions

import java.net.URI

import org.tinylog.kotlin.Logger

/**
 * If URI format is correct returns URI instance.
 */
fun String.toUriOrNull(): URI? {
  // Malformed input is logged and yields null instead of throwing.
  return try {
    URI(this)
  } catch (e: Throwable) {
    Logger.warn("Could not create URI from: $this")
    null
  }
}

/**
 * Returns `null` if the string is empty, otherwise this string
 */
val String.nullIfEmpty: String?
  get() = if (isEmpty()) null else this

/**
 * Strings made only of whitespace also become null.
 */
val String.nullIfBlank: String?
  get() = if (isBlank()) null else this

/**
 * This string as one directory name (written from its callers, which name folders after provider, environment and
 * plugin ids): path separators, the characters `:*?"<>|` and control characters become `_`.
 */
fun String.sanitizeDirName(): String = replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
