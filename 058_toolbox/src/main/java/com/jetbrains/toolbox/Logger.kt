/*
 * Defines a logging sink with info and debug messages, size reports and event handling, and points
 * factory at LoggerFactory.
 */
package com.jetbrains.toolbox

interface Logger {

  fun logInfo(message: String)

  fun logDebug(message: String)

  fun reportSize(size: Long)

  fun handleEvent(event: Event)

  companion object {

    val factory = LoggerFactory
  }
}
