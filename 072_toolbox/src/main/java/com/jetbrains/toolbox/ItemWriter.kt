/*
 * Outermost of the nested writers. It writes one entry onto an fR whose value is built from
 * ChildWriter, which nests SubtreeWriter, which nests TimeoutConfigurator. The entry name is slot
 * 1 of a two-slot table decoded on class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import kotlin.jvm.internal.Lambda

internal object ItemWriter : Lambda<Unit>(1), (fR) -> Unit {

    // Field names are kept encoded and decoded once when the class loads.
    private val strings: Array<String?> = decodeStrings()

    override fun invoke(o: fR) {
        applyTo(o)
    }

    fun applyTo(r: fR) {
        r.a(strings[1], buildObject(ChildWriter))
    }

    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = data.length
        var chunk = '\t'.toInt()
        var index = -1
        while (true) {
            // index starts at -1, so the first pass reads from 0. On later passes this increment
            // steps over the length char.
            index++
            table[count++] = decode(99, prepare(data.substring(index, index + chunk)))
            index += chunk
            if (index >= length) {
                break
            }
            chunk = data[index].toInt()
        }
        return table
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x6d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 3
                1 -> 19
                2 -> 76
                3 -> 8
                4 -> 79
                5 -> 59
                else -> 109
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        // intern() makes equal decoded names share one String instance.
        return String(chars).intern()
    }

}
