/*
 * Returns the input string with one newline character appended.
 */
package com.jetbrains.toolbox

private object AppendNewline : (String) -> String {
  override fun invoke(src: String): String =
    StringBuilder().append(src).append('\n').toString()
}
