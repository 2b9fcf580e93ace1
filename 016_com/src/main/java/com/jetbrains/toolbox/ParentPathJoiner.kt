/*
 * Turns a B1 into a string by taking the element at index 1 of its d() result and calling
 * resolveEnv on it with its b() result; parameterName is set up once when the object is
 * initialized.
 */
package com.jetbrains.toolbox

import kotlin.text.B1

internal object ParentPathJoiner : (B1) -> String {


    private val parameterName = run {
        run {
            val data = toXorChars("").let {
                decodeString(127 /* 0x7f */,
                    it
                )
            }.intern()
            data
        }
    }

    private fun toXorChars(value: String) = value.toCharArray().also {
        if (it.size < 2) {
            it[0] = (it[0].code xor 73).toChar()
        }
    }

    private fun decodeString(anotherString: Int, data: CharArray): String {
        for (ii in data.indices) {
            data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                0 -> 75
                1 -> 127
                2 -> 69
                3 -> 46
                4 -> 80
                5 -> 123
                else -> 73
            })).toChar()
        }
        return String(data).intern()
    }


    /**
     * Index 1 is the second element, so d() must yield at least two elements.
     */
    override fun invoke(parent: B1) = parent.d()[1].resolveEnv(parent.b())
}
