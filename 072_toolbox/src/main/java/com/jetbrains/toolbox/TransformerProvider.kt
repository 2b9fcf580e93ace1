/*
 * Builds a new, configured javax.xml.transform Transformer on each call. It takes an identity
 * transformer from TransformerFactory.newInstance().newTransformer() and sets six output
 * properties from an eleven-slot table decoded once on class load. One loop fills the table from
 * two encoded parts, and the second part continues where the first left off.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer

import kotlin.jvm.internal.Lambda

internal object TransformerProvider : Lambda<Transformer>(0), () -> Transformer {

    // Output property names and values are kept encoded and decoded once when the class loads.
    private val strings: Array<String?> = decodeStrings()

    override fun invoke(): javax.xml.transform.Transformer {
        var transformer: javax.xml.transform.Transformer
        // newTransformer() with no stylesheet copies its source to its result unchanged, so only
        // the output properties shape the result.
        transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(strings[5], strings[2])
        transformer.setOutputProperty(strings[0], strings[10])
        transformer.setOutputProperty(strings[3], strings[8])
        transformer.setOutputProperty(strings[4], strings[6])
        transformer.setOutputProperty(strings[7], strings[1])
        // The last property takes a literal value rather than a table entry.
        transformer.setOutputProperty(strings[9], "")
        return transformer
    }

    // The table is stored in two encoded parts, each decoded with its own key.
    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(11)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = '\n'.toInt()
        var index = -1
        var key = 61
        var secondPart = false
        while (true) {
            index++
            table[count++] = decode(key, prepare(data.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = data[index].toInt()
                continue
            }
            // When the first part runs out, the loop reloads data, chunk size, key and index for
            // the second part without resetting count, so the second part's strings follow the
            // first's. secondPart makes the loop end after that part instead of switching again.
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunk = ')'.toInt()
            index = -1
            key = 2
            secondPart = true
        }
        return table
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x4d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 22
                1 -> 91
                2 -> 95
                3 -> 126
                4 -> 114
                5 -> 83
                else -> 77
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
