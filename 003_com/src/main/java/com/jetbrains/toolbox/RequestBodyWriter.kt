/*
 * Fills a JSON object for an update request. With a non-null item it writes a true flag, the
 * display name, the item's extra node, and an array of names taken from the owner's registry. With
 * no item it writes a false flag and an empty array instead. Both paths then write a fixed
 * key/value pair and a node that Updater.buildItemsNode builds from the current context and the
 * queued items. The field names come from a ten-entry table decoded once in the companion's init.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.util.ArrayList
import kotlin.b.sU

internal class RequestBodyWriter(
    private val owner: com.jetbrains.toolbox.Updater,
    private val item: com.jetbrains.toolbox.EncodedContent?,
    private val items: List<com.jetbrains.toolbox.QueueableResult>
) : Function1<com.a.a.c.j.fR, Unit> {
    override fun invoke(gen: fR) {
        writeTo(gen)
    }

    fun writeTo(gen: fR) {
        // Only the null-ness of this value is used. When it is null, the names loop stops after
        // one entry, and the item branch also writes the false flag and the empty array.
        val chars = com.jetbrains.toolbox.AnalysisResult.getBuffer()
        val keys = RequestBodyWriter.keys
        if (item != null) {
            gen.a(keys[8], true)
            gen.a(keys[6], item.displayName)
            gen.a(keys[7], item.extraNode as fN)
            val str = keys[4]
            val source = com.jetbrains.toolbox.Updater.getRegistry(owner).namesFor(item) as Iterable<String>
            // The size passed here is only a capacity hint. The list holds each name converted by
            // toJsonNode, in iteration order.
            val out = ArrayList<Any?>(sU.a(source, 10))
            for (name in source) {
                out.add(toJsonNode(name))
                if (chars == null) break
            }
            gen.a(str, asJsonArray(out) as fN)
            if (chars == null) {
                gen.a(keys[1], false)
                gen.a(keys[9], asJsonArray() as fN)
            }
        } else {
            gen.a(keys[1], false)
            gen.a(keys[9], asJsonArray() as fN)
        }
        // This runs on both paths, and keys[2] is written as the value rather than as a field
        // name.
        gen.a(keys[3], keys[2])
        // keys[0] is the last field written, after the item fields and the fixed pair.
        val listStr = com.jetbrains.toolbox.Updater.buildItemsNode(
            owner,
            com.jetbrains.toolbox.Updater.getContext(owner).current(),
            items
        )
        gen.a(keys[0], listStr as fN)
    }

    companion object {
        private val keys: Array<String>
        private fun decodeChars(inp: String): CharArray {
            val carr = inp.toCharArray()
            if (carr.size < 2) {
                // Input of one character gets an extra xor with 0x6d before the index-based pass.
                carr[0] = (carr[0].code xor 0x6d).toChar()
            }
            return carr
        }

        private fun decodeString(vc: Int, carr: CharArray): String {
            var i = 0
            while (i < carr.size) {
                val mix = when (i % 7) {
                    0 -> 78
                    1 -> 11
                    2 -> 37
                    3 -> 97
                    4 -> 73
                    5 -> 35
                    else -> 109
                }
                carr[i] = (carr[i].code xor (vc xor mix)).toChar()
                i++
            }
            return String(carr).intern()
        }

        // Decode the packed string table in two parts, each with its own key
        init {
            val strings = arrayOfNulls<String>(10)
            var outIdx = 0
            var packed = ""
            var end = "".length
            var cnt = 14
            var idx = -1
            var xorKey = 83
            var secondPart = false
            // The first part starts with a 14-character entry and key 83, the second with a
            // 15-character entry and key 113. Each later entry's length is read from the character
            // just before it.
            while (true) {
                idx++
                strings[outIdx++] = decodeString(xorKey, decodeChars(packed.substring(idx, idx + cnt)))
                idx += cnt
                if (idx < end) {
                    cnt = packed[idx].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                end = "".length
                cnt = 15
                idx = -1
                xorKey = 113
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            keys = strings as Array<String>
        }
    }
}
