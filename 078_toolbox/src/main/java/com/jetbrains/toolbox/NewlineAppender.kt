/*
 * Returns its input string with one newline character appended.
 */
package com.jetbrains.toolbox

internal object NewlineAppender : (String) -> String {

  override fun invoke(p1 : String): String = p1 + '\n'

}
