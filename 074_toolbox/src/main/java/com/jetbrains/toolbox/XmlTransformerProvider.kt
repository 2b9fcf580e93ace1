/*
 * Builds a fresh Transformer from the default TransformerFactory on each call and presets six
 * output properties on it. The property names and values are looked up in an eleven-entry table,
 * unpacked once at initialization from two length-prefixed blobs. Every entry is used here, so the
 * index pairs must stay in step with that table.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

/**
 * create transformer with preset output properties
 */
private object XmlTransformerProvider : () -> Transformer {
    // strings are stored as length-prefixed chunks of two encoded blobs
    private val strings: Array<String> = Array(11) { "" }.also { table ->
        var nextString = 0
        for ((blob, firstLength, key) in listOf(Triple("", 3, 69), Triple("", 8, 75))) {
            var index = -1
            var length = firstLength
            while (true) {
                index++
                table[nextString++] = decode(key, toCharsFlipped(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
            }
        }
    }

    override fun invoke(): Transformer {
        val transformer: Transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(strings[10], strings[0]);
        transformer.setOutputProperty(strings[8], strings[7]);
        transformer.setOutputProperty(strings[2], strings[6]);
        transformer.setOutputProperty(strings[9], strings[4]);
        transformer.setOutputProperty(strings[5], strings[1]);
        // This property is set to an empty value rather than to a table entry.
        transformer.setOutputProperty(strings[3], "");
        return transformer
    }

    private fun toCharsFlipped(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    /**
     * Each char is xored with key xor a position mask that repeats every 7 chars, and the result
     * is interned so that equal strings share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 34
                1 -> 28
                2 -> 43
                3 -> 30
                4 -> 37
                5 -> 16
                else -> 70
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
    
}
