/*
 * Returns whatever FileContentUtils.instance.needsQuoting gives for the line.
 */
package com.jetbrains.toolbox

object StringCipherMapper : (String) -> String {

    override fun invoke(line: String): String {
        return FileContentUtils.instance.needsQuoting(line)
    }
}
