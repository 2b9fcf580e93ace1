/*
 * Returns the message with one '\n' appended, so "ok" becomes "ok\n".
 */
package com.jetbrains.toolbox

object NewlineAppender : (String) -> String {
    override fun invoke(message: String) = StringBuilder().append(message).append('\n').toString()
}
