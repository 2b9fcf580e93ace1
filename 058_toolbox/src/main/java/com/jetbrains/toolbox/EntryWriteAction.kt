/*
 * Writes two values into the fR record it is given. The first is the entry captured at
 * construction, stored under one key from the string table. The second is the scheduler's current
 * settings root, stored under another key. The companion builds the string table once by cutting a
 * packed literal into length-prefixed chunks and undoing a per-character XOR on each chunk.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class EntryWriteAction(val scheduler: UpdateScheduler, val entry: fR) : Lambda<Unit>(1), (fR) -> Unit {
    override fun invoke(r: fR) {
        // The cast to fN must succeed for the captured entry, or this call throws
        // ClassCastException before anything is written.
        r.c(strings[1], entry as fN)
        // The root is read fresh on every invoke, so a call made after the settings change writes
        // the new root.
        r.a(strings[2], scheduler.getSettings().getState().getRoot())
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = 3
            // pos starts at -1 so that the pos++ at the top of the loop lands on 0, where the
            // first chunk begins with no length character in front of it.
            var pos = -1
            // Each chunk is prefixed by its length; the first length is fixed.
            while (true) {
                pos++
                result[index++] = decode(60, mask(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The character just after a chunk holds the next chunk's length as its code. The
                // pos++ at the top of the loop then steps over it.
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun mask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 5).toChar()
            }
            return cs
        }

        // Undoes the rotating XOR encoding of the string table.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val k = when (i % 7) {
                    0 -> 66
                    1 -> 26
                    2 -> 45
                    3 -> 20
                    4 -> 66
                    5 -> 73
                    else -> 5
                }
                cs[i] = (cs[i].code xor (key xor k)).toChar()
            }
            // Interning makes equal decoded strings share one pooled instance.
            return String(cs).intern()
        }
    }
}
