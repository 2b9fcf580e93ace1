/*
 * Caps messages at 255 characters: a longer message keeps its first 252 and gains a fixed suffix.
 */
package com.jetbrains.toolbox

class MessageTruncator private constructor() {
  companion object {
    private val strings = arrayOf(" K", "z̚;")

    fun truncate(message: String): String {
      return if (message.length > 255) {
        "${message.substring(0, 252)}${strings[0]}"
      } else {
        message
      }
    }
  }
}
