/*
 * Builds a table of strings once by decoding length-prefixed chunks, then uses its entries as path
 * names, JSON keys and log prefixes while scanning a directory of product folders. Each folder's
 * metadata file is parsed into a DetectedTool. Failures for one folder are logged and do not stop
 * the scan.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.nU
import com.sun.jna.platform.win32.nV

import java.io.File

import org.tinylog.b.VX

class ItemLoader {
    companion object {

        /**
         * Filled once, when the companion object is first used; entries are then read only by
         * fixed index.
         */
        private val STRINGS: Array<String> = run {
            val table = Array(16) { "" }
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = '.'.code
            var offset = -1
            // Each pass takes a chunk whose length comes from the character before it, decodes it
            // and stores it at the next index. When the first block runs out, decoding moves to a
            // second block with a different seed.
            outer@ while (true) {
                var seed = 84
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var phase = -1
                while (true) {
                    val decoded = decode(seed, prepare(chunk))
                    table[index++] = decoded
                    offset += chunkLength
                    // Phase 0 means the chunk just stored came from the second block, so reaching
                    // its end finishes the table.
                    if (phase == 0) {
                        if (offset >= length) {
                            break@outer
                        }
                        chunkLength = source[offset].code
                    } else {
                        if (offset < length) {
                            chunkLength = source[offset].code
                            continue@outer
                        }
                        // Switch over to the second encoded block
                        source = ""
                        length = "".length
                        chunkLength = '\n'.code
                        offset = -1
                    }
                    seed = 106
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    phase = 0
                }
            }
            table
        }

        /**
         * Returns an empty list when the folder cannot be listed.
         */
        private fun loadEntries(): List<DetectedTool> {
            // When this is null, only the first product directory is processed.
            val marker: String? = Flags.marker()
            val dataDirectory = File(nV.a(nU.F))
            val cacheDir = dataDirectory.resolveChild(STRINGS[10])
            val dir = cacheDir.resolveChild(STRINGS[12])
            VX.j.b("${STRINGS[4]}$dir")

            val list = ArrayList<DetectedTool>()
            // listFiles gives null if the path is not a directory or cannot be read, and gives no
            // set order.
            val files: Array<File>? = dir.listFiles()
            if (files == null) {
                VX.j.b("${STRINGS[6]}$dir")
                return emptyList()
            }

            for (productDir in files) {
                val metadataFile = productDir.resolveChild(STRINGS[15])
                // With a null marker the read below is still attempted, fails, and is logged by
                // the catch.
                if (!metadataFile.exists()) {
                    VX.j.b("${STRINGS[0]}$metadataFile")
                    if (marker != null) {
                        continue
                    }
                }
                // Missing keys fall back to defaults through the as...OrDefault helpers.
                try {
                    val fileData = metadataFile.readBytes()
                    val json = parseJson(fileData, metadataFile.path)
                    val id = json.get(STRINGS[5]).asIntOrDefault()
                    val version = json.get(STRINGS[1]).asIntOrDefault()
                    val details = json.get(STRINGS[7]).asObjectOrEmpty()
                    val name = details.get(STRINGS[8]).asStringOrDefault()
                    val icon = details.get(STRINGS[9]).asStringOrDefault()
                    val build = details.get(STRINGS[13]).asIntOrDefault()
                    val entry = DetectedTool(productDir, id, version, name, icon, build)
                    VX.j.b("${STRINGS[2]}$entry")
                    list.add(entry)
                } catch (throwable: Throwable) {
                    VX.j.c(throwable, "${STRINGS[3]}$productDir")
                }
                // Stops after the first folder, so at most one entry is returned in this mode.
                if (marker == null) {
                    break
                }
            }

            return list
        }

        /**
         * Exposed as a static method for Java callers; each call rescans the disk.
         */
        @JvmStatic
        fun getEntries(): List<DetectedTool> {
            return loadEntries()
        }

        /**
         * A single-character chunk has its character XORed with 0x60 before decoding.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        /**
         * Decodes in place and returns an interned string, so equal table entries share one
         * instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 59
                    1 -> 99
                    2 -> 84
                    3 -> 33
                    4 -> 76
                    5 -> 9
                    else -> 96
                }
                // For example, at index 8 the mask is 99, so with seed 84 the character is XORed
                // with 84 xor 99 = 55.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
