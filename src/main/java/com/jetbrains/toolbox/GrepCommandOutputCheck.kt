/*
 * Line callback that sets the shared flag once any line contains one of the given substrings;
 * later lines are ignored.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class GrepCommandOutputCheck(
  private val result: Ref.BooleanRef,
  private val strings: List<String>
) : Function1<String, Unit> {
  override fun invoke(line: String) {
    if (!this.result.element) {
      if (this.strings.any { line.contains(it) }) this.result.element = true
    }
  }
}
