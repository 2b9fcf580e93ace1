/*
 * Holds a base image, a target file and patch chunks, while the companion supplies checks used
 * around patching. tryApply checks that an item's launch path resolves to a regular file inside
 * its app directory. tryVerifyPatch compares a chunk's type with one table entry. Both wrap
 * throwing private checks and turn any Throwable into false, and the string table they read by
 * index is decoded once in init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Chunk
import java.io.File

class PatchApplier(val baseImage: LocalItem, val file: File, val myPatches: Array<Chunk>) {
    companion object {
        private var strings: Array<String> = emptyArray<String>()
        init {
            val table = Array<String>(8) { "" }
            var i = 0
            var s = ""
            var length = s.length
            var c = 27
            var pos = -1
            // Walks two encoded sources in turn: key 82 while state is -1, then key 90 with state
            // 0 after s is replaced. Each step cuts c chars at pos, decodes them into the next
            // table slot, and reads the next chunk's length from the char right after. pos++ skips
            // that length char; starting from -1, the first chunk begins at index 0 and its length
            // comes from the initial c.
            l1@ while (true) {
                var key = 82
                pos++
                var chunk = s.substring(pos, pos + c)
                var state = -1
                while (true) {
                    val decoded = xorDecode(key, toCharBuffer(chunk))
                    if (state == 0) {
                        table[i++] = decoded
                        // In the second source, reaching the end publishes the table and leaves
                        // both loops.
                        if ((pos + c).also { pos = it } < length) {
                            c = s[pos].code
                        } else {
                            strings = table
                            break@l1
                        }
                    } else {
                        table[i++] = decoded
                        if ((pos + c).also { pos = it } < length) {
                            c = s[pos].code
                            continue@l1
                        }
                        // The first source is exhausted, so switch to the second one with its own
                        // first-chunk length and reset pos. The slot index i keeps counting, so
                        // the new entries follow the first source's.
                        s = ""
                        length = s.length
                        c = 36
                        pos = -1
                    }
                    key = 90
                    pos++
                    chunk = s.substring(pos, pos + c)
                    state = 0
                }
            }
        }

        fun tryApply(item: LocalItem): Boolean {
            // Any Throwable yields false rather than propagating, including an IOException from
            // getCanonicalPath.
            return try {
                resolveAppFile(item, item.appPath)
                true
            } catch (e: Throwable) {
                false
            }
        }
        fun tryVerifyPatch(item: Chunk): Boolean {
            try {
                verifyPatch(item)
                return true
            } catch (e: Throwable) {
            }
            return false
        }
        private fun resolveAppFile(item: LocalItem, appPath: File): File {
            val launchInfo = item.item.launchInfo
            val relativePath = launchInfo?.relativePath
            // A null launchInfo and a null relativePath both count as missing here.
            if (relativePath.isNullOrEmpty()) {
                ErrorLogger.fail(strings[6])
            }
            val f = File(appPath, relativePath)
            val canonicalPath = f.getCanonicalPath()
            // the resolved file must stay inside appPath
            if (!canonicalPath.startsWith(appPath.getCanonicalPath() + File.separator)) {
                ErrorLogger.fail(strings[5])
            }
            // isFile rejects directories and paths that do not exist.
            if (!f.isFile()) {
                ErrorLogger.fail(strings[0])
            }
            return f
        }
        private fun verifyPatch(patch: Chunk) {
            val s = patch.type
            // The failure message is a table entry followed by the unexpected type value.
            if (s != strings[1]) {
                ErrorLogger.fail(strings[3] + s)
            }
        }

        private fun toCharBuffer(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x4a).toChar()
            }
            return cs
        }

        // Decodes one entry of the encoded string table.
        private fun xorDecode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 30
                    2 -> 74
                    3 -> 59
                    4 -> 63
                    5 -> 110
                    else -> 74
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
