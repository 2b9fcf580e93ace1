/*
 * Returns the line with one '\n' appended, built in a fresh StringBuilder.
 */
package com.jetbrains.toolbox

private object NewlineAppender : (String) -> String {
    override fun invoke(line: String): String {
        return StringBuilder().append(line).append('\n').toString()
    }
}
