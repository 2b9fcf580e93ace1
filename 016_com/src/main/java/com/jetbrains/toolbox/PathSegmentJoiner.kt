/*
 * Maps a B1 to a string by calling resolveEnv on the second element of its d() result, passing its
 * b() result; parameterName is built once from a single literal with key 57.
 */
package com.jetbrains.toolbox

import kotlin.text.B1

internal object PathSegmentJoiner : (B1) -> String {


    private val parameterName = run {
        run {
            val data = toXorChars("").let {
                decodeString(57 /* 0x39 */,
                    it
                )
            }.intern()
            data
        }
    }

    private fun toXorChars(value: String) = value.toCharArray().also {
        if (it.size < 2) {
            it[0] = (it[0].code xor 9).toChar()
        }
    }

    private fun decodeString(anotherString: Int, data: CharArray): String {
        for (ii in data.indices) {
            data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                0 -> 86
                1 -> 118
                2 -> 57
                3 -> 5
                4 -> 111
                5 -> 107
                else -> 9
            })).toChar()
        }
        return String(data).intern()
    }


    /**
     * Indexing with 1 needs at least two elements in d(), or the lookup throws.
     */
    override fun invoke(parent: B1) = parent.d()[1].resolveEnv(parent.b())
}
