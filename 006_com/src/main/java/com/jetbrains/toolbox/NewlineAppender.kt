/*
 * Returns the string with one line feed character added to its end.
 */
package com.jetbrains.toolbox

private object NewlineAppender : (String) -> CharSequence {

    override fun invoke(src: String): CharSequence =
        src + '\n'
}
