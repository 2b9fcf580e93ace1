/*
 * Sets the shared flag to true when a message contains any of the patterns, and never resets it
 * here.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class MatchFlagUpdater(private val flag: Ref.BooleanRef, private val patterns: List<String>) : (String) -> Unit {

  override fun invoke(humanMessage: String) {
    // update match flag
    if (!flag.element) {
      if (patterns.any { humanMessage.contains(it) }) {
        flag.element = true
      }
    }
  }
}
