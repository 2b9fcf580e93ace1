/*
 * Scans the child directories of a folder two levels below the directory from rA.a(rz.F), reads a
 * JSON file in each child and turns chosen fields into VisualStudioInstance values. getInstalled
 * just delegates to scanInstalled. Path segments, JSON keys and log text all come from a
 * sixteen-slot string table, built once by buildStrings through toChars and decode. A failure on
 * one child is logged and does not stop the scan. An unreadable listing logs and returns sU.a()
 * instead of the collected list.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File
import kotlin.b.sU
import kotlin.h.vg
import org.tinylog.a.W7

class InstalledAppScanner {
    companion object {
        @JvmStatic
        fun getInstalled(): List<VisualStudioInstance> =
            scanInstalled()

        private fun scanInstalled():List<VisualStudioInstance>{
            val programFiles = File(rA.a(rz.F))
            val installer = FileCopier.resolveFile(FileCopier.resolveFile(programFiles, strings[2]), strings[1])
            // The loop's shape depends on this value. When it is non-null, children lacking the
            // JSON file are skipped and every child is visited. When it is null, the loop ends
            // after the first child.
            val flags = Checks.isDebug()
            W7.i.b(strings[12] + installer)
            val instances = ArrayList<VisualStudioInstance>()
            val children = installer.listFiles()
            // File.listFiles gives null when the path is not a directory or cannot be listed, so
            // that case is handled before the loop.
            if (children == null){
                W7.i.b(strings[3] + installer)
                return sU.a()
            }

            var i = 0
            while (i < children.size){
                val instanceDir = children[i]
                val jsonFile = FileCopier.resolveFile(instanceDir, strings[6])
                if (!jsonFile.exists()){
                    W7.i.b(strings[8] + jsonFile)
                    if (flags != null) {
                        ++i
                        continue
                    }
                }
                try {
                    // The root node supplies installDir and session. A nested object, read through
                    // ItemUtils.getObject, supplies displayName, releaseKey and version.
                    val node = FileCopier.parseJson(vg.c(jsonFile), jsonFile.getPath())
                    val installDir = node.a(strings[4]).u()
                    val session = node.a(strings[13]).u()
                    val entry = ItemUtils.getObject(node.a(strings[10]))
                    val displayName = ItemUtils.getString(entry.a(strings[15]))
                    val releaseKey = ItemUtils.getString(entry.a(strings[11]))
                    val version = entry.a(strings[9]).u()

                    val instance = VisualStudioInstance(instanceDir, installDir, session, displayName, releaseKey, version)
                    W7.i.b(strings[0] + instance)
                    instances.add(instance)
                } catch (ex: Throwable){
                    W7.i.c(ex, strings[7] + instanceDir)
                }
                ++i
                if (flags == null)
                    break
            }

            return instances
        }

        private val strings = buildStrings()

        // Decodes the string table from two blobs of length-prefixed encrypted chunks
        private fun buildStrings(): Array<String> {
            // The scanner reads slots 0 to 4, 6 to 13 and 15 of this table.
            val result = Array(16) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunk = '+'.code
            var pos = -1
            var key = 104
            var second = false
            while (true) {
                // pos starts at -1, so the first chunk begins at 0. After that, the increment
                // steps over the length character that precedes each chunk.
                pos++
                result[index++] = decode(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                if (second) {
                    break
                }
                // The second blob is decoded with key 39 and a first chunk length of 10.
                second = true
                encoded = ""
                length = encoded.length
                chunk = '\n'.code
                pos = -1
                key = 39
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk is XORed with 0x4f before the positional masks are applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 106
                    2 -> 71
                    3 -> 119
                    4 -> 56
                    5 -> 25
                    else -> 79
                }
                // With key 104, position 0 uses 104 xor 56 = 80, and the masks cycle every seven
                // characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


}
