/*
 * Formats the debug message logged when a release action in coroutineScopeWithRelease throws. The
 * exception message is prefixed with a single string built once at load time.
 */
package com.jetbrains.toolbox.intellij

private val decodedString: String = decodeString(41, toXorChars(""))

private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 102).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 101
            1 -> 42
            2 -> 91
            3 -> 33
            4 -> 74
            5 -> 114
            else -> 102
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    return String(cs).intern()
}

internal class CoroutineScopeWithReleaseMessage(private val cause: Throwable) : () -> String {
    override fun invoke(): String {
        // A null cause message is rendered by the string template as the text null.
        return "$decodedString${cause.message}"
    }
}
