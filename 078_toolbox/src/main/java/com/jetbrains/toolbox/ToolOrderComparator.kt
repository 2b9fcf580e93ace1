/*
 * Orders product descriptors by where their names appear in a list taken from the owning
 * ToolOrdering's provider, and falls back to a parser-supplied default comparator. The list is
 * rebuilt on every compare call from the provider's current contents, and names come from
 * ToolOrdering.nameOf.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import kotlin.b.sU

internal class ToolOrderComparator<T>(private val owner: ToolOrdering) : Comparator<ProductDescriptor> {

    override fun compare(a: ProductDescriptor, b: ProductDescriptor): Int {
        val provider = owner.provider
        val tools = provider.a(strings[1]) as Iterable<fN>
        val formats = ProductDescriptor.state
        val values = ArrayList<String>(sU.a(tools, 10))
        for (o in tools) {
            values.add(o.getString())
            if (formats == null) {
                break
            }
        }
        val aName = owner.nameOf(a)
        val bName = owner.nameOf(b)
        // Identical names compare equal before any index lookup.
        return if (aName == bName) {
            0
        }
        else {
            val aIndex = values.indexOf(aName)
            val bIndex = values.indexOf(bName)
            if (aIndex < 0 && bIndex < 0) {
                ProductDescriptor.parser.defaultComparator().compare(a, b)
            }
            else {
                // A listed name sorts before an unlisted one: aIndex -1 and bIndex 2 give 3, so b
                // comes first. Two listed names keep list order.
                if (aIndex < 0 || bIndex < 0) bIndex - aIndex else aIndex - bIndex
            }
        }
    }

    companion object {
        private val strings by lazy { decodeStrings() }
    }
}

// The string table is stored as length-prefixed encoded chunks.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    var count = 0
    val data = ""
    val length = data.length
    var chunkLength = 12
    var offset = -1
    while (true) {
        offset++
        result[count++] = decode(27, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = data[offset].code
    }
    return result as Array<String>
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character chunks are XORed once more before decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 22
            1 -> 23
            2 -> 94
            3 -> 125
            4 -> 81
            5 -> 95
            else -> 86
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
