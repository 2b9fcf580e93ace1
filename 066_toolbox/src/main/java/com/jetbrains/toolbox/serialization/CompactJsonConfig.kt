/*
 * Supplies a builder action for kotlinx.serialization's Json: invoking it on a JsonBuilder sets
 * four flags. Values equal to their defaults are written, unknown keys and lenient input are
 * accepted, and output stays on one line. Its type is a function taking a JsonBuilder, so it can
 * be passed wherever such a builder action is expected.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.json.JsonBuilder

internal object CompactJsonConfig : Function1<JsonBuilder, Unit> {
    private val paramName: String = decodeString(12, decodeChars(""))

    override fun invoke(jsonBuilder: JsonBuilder) {
        with(jsonBuilder) {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = false
        }
    }

    /**
     * Copies the input into a new array. Only when it holds fewer than two chars is the first one
     * XORed with 62, so longer inputs come back unchanged.
     */
    private fun decodeChars(string: String): CharArray {
        val workingCharArray = string.toCharArray()
        if (workingCharArray.size < 2) {
            val workingChar = workingCharArray[0]
            workingCharArray[0] = (workingChar.toInt() xor 62).toChar()
        }
        return workingCharArray
    }

    /**
     * XORs each char in place with cannon XOR a key chosen by index mod 7, then interns the
     * result. Example: with cannon 12, the char at index 0 is XORed with 12 xor 99 = 111.
     */
    private fun decodeString(cannon: Int, workingArray: CharArray): String {
        var workingIndex = 0
        val workingArrayLength = workingArray.size
        while (workingArrayLength > workingIndex) {
            val notString: Int = when (workingIndex % 7) {
                0 -> 99
                1 -> 108
                2 -> 113
                3 -> 52
                4 -> 82
                5 -> 69
                else -> {
                    val x = 62
                    x
                }
            }
            val workingChar = workingArray[workingIndex].toInt()
            workingArray[workingIndex] = (workingChar xor (cannon xor notString)).toChar()
            workingIndex += 1
        }
        val androidString = String(workingArray)
        return androidString.intern()
    }
}
