/*
 * Writes one JSON field that holds content nodes: the supplied items that pass the shared kind
 * checker, keyed by id, plus one entry read from the task's configuration. writeTo first walks
 * three nested objects of source.config() to reach that entry. It then filters the items, builds
 * an insertion-ordered map from id to node, and may add the configured entry under its numeric
 * index. The map's values are wrapped in a CollectionFieldWriter and written as a nested object.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.b.sU
import kotlin.b.te
import kotlin.k.A7
import kotlin.r9

internal class KeyedItemsWriter(
    private val `source`: com.jetbrains.toolbox.Task,
    private val `items`: List<com.jetbrains.toolbox.EncodedContent>
) : Function1<com.a.a.c.j.fR, Unit> {
    override fun invoke(gen: fR) {
        writeTo(gen)
    }

    fun writeTo(gen: fR) {
        val keys = KeyedItemsWriter.keys
        // The walk goes through keys[6], keys[0] and keys[4] in that order. Its result, ref, is
        // the configured entry, and keys[5] inside ref gives that entry's index.
        val ref = source.config()
            .a(keys[6])
            .asObjectOrEmpty()
            .a(keys[0])
            .asObjectOrEmpty()
            .a(keys[4])
            .asObjectOrEmpty()
        val idx = ref.a(keys[5]).asInt()
        // When getBuffer returns null, each of the two loops below stops after its first element.
        val buf = com.jetbrains.toolbox.AnalysisResult.getBuffer()
        val seq = items as Iterable<com.jetbrains.toolbox.EncodedContent>
        val acc = ArrayList<com.jetbrains.toolbox.EncodedContent>()
        var iter = seq.iterator()
        while (iter.hasNext()) {
            val elem = iter.next()
            if (com.jetbrains.toolbox.SessionManager2.checker.accepts(elem.kind)) {
                acc.add(elem)
                if (buf == null) break
            }
        }
        val flatAcc = acc as Iterable<com.jetbrains.toolbox.EncodedContent>
        // The capacity is passed only to the LinkedHashMap constructor, so it affects sizing and
        // not the contents.
        val cap = A7.c(te.a(sU.a(flatAcc, 10)), 16)
        val entries = flatAcc as Iterable<com.jetbrains.toolbox.EncodedContent>
        val dest = LinkedHashMap<Any?, Any?>(cap)
        iter = entries.iterator()
        while (iter.hasNext()) {
            val elem = iter.next()
            val pair = r9.a(elem.id, elem.node)
            // LinkedHashMap keeps the order of first insertion. A later item with the same id
            // replaces the earlier node but keeps its position.
            dest[pair.a()] = pair.b()
            if (buf == null) break
        }
        val m = dest
        // Add the configured entry when it is set and not already among the items
        val missingItem = if (idx != 0 && ref.a(keys[1]).asString().isNotEmpty() && !m.containsKey(idx))
            te.a(m, r9.a(idx, ref)) else m
        // Only the values are written, so the map keys serve just to drop duplicates: two items
        // sharing an id contribute one node.
        val vals = te.a(missingItem).values
        // CollectionFieldWriter writes the values as an array under its own first key inside this
        // nested object.
        gen.a(keys[7], jsonObject(com.jetbrains.toolbox.CollectionFieldWriter(vals)) as fN)
    }

    companion object {
        private val keys: Array<String>
        /**
         * Input of one character gets an extra xor with 0x38 before the index-based pass.
         */
        private fun decodeChars(inp: String): CharArray {
            val carr = inp.toCharArray()
            if (carr.size < 2) {
                carr[0] = (carr[0].code xor 0x38).toChar()
            }
            return carr
        }

        private fun decodeString(vc: Int, carr: CharArray): String {
            var i = 0
            while (i < carr.size) {
                val bits = when (i % 7) {
                    0 -> 39
                    1 -> 116
                    2 -> 74
                    3 -> 24
                    4 -> 125
                    5 -> 75
                    else -> 56
                }
                carr[i] = (carr[i].code xor (vc xor bits)).toChar()
                i++
            }
            return String(carr).intern()
        }

        // Decode the packed string table in two parts, each with its own key
        init {
            val strings = arrayOfNulls<String>(8)
            var p = 0
            var packed = ""
            var a = "".length
            var b = 6
            var q = -1
            var xk = 114
            var secondPart = false
            // The first part decodes with key 114. When its data runs out, the position, length,
            // starting count of 6 and key 23 are reset for the second part. secondPart makes the
            // second run-out end the loop, which fills the eight-slot table.
            while (true) {
                q++
                strings[p++] = decodeString(xk, decodeChars(packed.substring(q, q + b)))
                q += b
                if (q < a) {
                    b = packed[q].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                a = "".length
                b = 6
                q = -1
                xk = 23
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            keys = strings as Array<String>
        }
    }
}
