/*
 * Passes the line to Encoder.instance.encode and returns its result.
 */
package com.jetbrains.toolbox

private object StringFormatter : (String) -> CharSequence {
    override operator fun invoke(line: String): CharSequence {
        return Encoder.instance.encode(line)
    }
}
