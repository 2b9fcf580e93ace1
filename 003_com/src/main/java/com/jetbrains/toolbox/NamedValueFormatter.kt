/*
 * A stateless function from a B0 value to a String. It passes the second element of m.d(), cast to
 * a nullable String, together with m.b() to FileUtils2.formatValue and returns what that returns.
 */
package com.jetbrains.toolbox

import kotlin.text.B0

internal object NamedValueFormatter : Function1<B0, String> {
    override fun invoke(m: B0): String =
        com.jetbrains.toolbox.FileUtils2.formatValue(m.d()[1] as String?, m.b())

    /**
     * Decoded with key 26 when the object initializes. invoke never reads it.
     */
    private val paramName: String = decodeString(26, decodeChars(""))
    private fun decodeChars(inp: String): CharArray {
        var temp: CharArray = inp.toCharArray()
        if (temp.size < 2) {
            temp[0] = (temp[0].code xor 33).toChar()
        }
        return temp
    }

    private fun decodeString(vc: Int, arr: CharArray): String {
        var i = 0
        while (i < arr.size) {
            arr[i] = (arr[i].code xor (vc xor when (i % 7) {
                0 -> 123
                1 -> 9
                2 -> 6
                3 -> 88
                4 -> 43
                5 -> 74
                else -> 33
            })).toChar()
            i++
        }
        return String(arr).intern()
    }
}
