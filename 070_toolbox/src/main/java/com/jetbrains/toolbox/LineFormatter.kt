/*
 * Appends one newline character to each string it formats.
 */
package com.jetbrains.toolbox

object LineFormatter : (String) -> CharSequence {
  override operator fun invoke(thisVal: String): CharSequence = "$thisVal\n"
}
