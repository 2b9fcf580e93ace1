/*
 * Parses the string into a URI, logging a warning and returning null if parsing throws.
 */
package com.jetbrains.toolbox.common.extensions

import java.net.URI

import org.tinylog.kotlin.Logger

fun String.toUriOrNull(): URI? =
  try {
    URI(this)
  } catch (t: Throwable) {
    Logger.warn("Could not create URI from: $this")
    null
  }
