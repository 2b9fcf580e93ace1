/*
 * Lists the child folders of a directory resolved from rB.a(rA.F) plus two table path segments,
 * and turns each child's manifest into a VisualStudioInstance. Each manifest is read and parsed
 * with FileUtils.parseBytes. Top-level fields and a nested properties object feed the constructor.
 * The result of ChannelInfo2.flags() steers the scan: when it is non-null, children without a
 * manifest are skipped; when it is null, only the first child is examined. A failure on one child
 * is caught and does not stop the scan.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rB
import org.tinylog.a.W9
import java.io.File
import java.util.ArrayList

object PluginScanner2 {
    private val STRINGS: Array<String> = buildStrings()

    private fun scanEntries(): List<VisualStudioInstance> {
        val flags: Array<ReleaseInfo2>? = ChannelInfo2.flags()

        val parentPath = File(rB.a(rA.F))
        val extensionsFolder = FileUtils.resolveFile(
            FileUtils.resolveFile(parentPath, STRINGS[5]), STRINGS[15]
        )

        W9.i.b(STRINGS[11] + extensionsFolder)

        val items = ArrayList<VisualStudioInstance>()
        val files = extensionsFolder.listFiles()
        // listFiles returns null when the folder is not a directory or cannot be read, which gives
        // an empty result.
        if (files == null) {
            W9.i.b(STRINGS[4] + extensionsFolder)

            return emptyList()
        }

        for (file in files) {
            val extVsixManifest = FileUtils.resolveFile(file, STRINGS[12])
            val manifestExists = extVsixManifest.exists()
            if (!manifestExists) {
                W9.i.b(STRINGS[2] + extVsixManifest)
            }
            // A missing manifest is only skipped while the flags are set.
            if (manifestExists || flags == null) {
                // With flags null, a missing manifest is still read, so readBytes throws and the
                // catch below handles it.
                try {
                    val data = extVsixManifest.readBytes()
                    val json: fR = FileUtils.parseBytes(data, extVsixManifest.path)
                    // The fourth, fifth and sixth constructor arguments come from the nested
                    // object under STRINGS[1]; the second and third come from the top level.
                    val properties = asObject(json.a(STRINGS[1]))
                    val entry = VisualStudioInstance(
                        file,
                        json.a(STRINGS[8]).u(),
                        json.a(STRINGS[9]).u(),
                        getString(properties.a(STRINGS[13])),
                        getString(properties.a(STRINGS[10])),
                        properties.a(STRINGS[0]).u()
                    )

                    W9.i.b(STRINGS[6] + entry)
                    items.add(entry)

                } catch (e: Throwable) {
                    W9.i.c(e, STRINGS[7] + file)
                }
            }

            // When flags is null, the loop ends after the first child, whatever happened to it.
            if (flags == null) {
                break
            }
        }
        return items
    }

    @JvmStatic
    fun loadEntries(): List<VisualStudioInstance> {
        return scanEntries()
    }

    // Decodes the string table from two blocks of length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun buildStrings(): Array<String> {
        // Sixteen slots are filled. The first block starts with a 4-character chunk under key 34
        // and the second with a 17-character chunk under key 118. Each later chunk's length is the
        // character before it.
        val strings = arrayOfNulls<String>(16)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 4
        var pos = -1
        outer@ while (true) {
            var key = 34
            pos++
            var part = data.substring(pos, pos + chunk)
            var secondBlock = false
            while (true) {
                strings[count++] = decodeString(key, prepareChars(part))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    if (!secondBlock) {
                        continue@outer
                    }
                } else if (secondBlock) {
                    break@outer
                } else {
                    data = ""
                    length = data.length
                    chunk = 17
                    pos = -1
                }
                key = 118
                pos++
                part = data.substring(pos, pos + chunk)
                secondBlock = true
            }
        }
        return strings as Array<String>
    }

    /**
     * A one-character chunk has its character XORed with 0x6c before decodeString applies its own
     * mask.
     */
    private fun prepareChars(target: String) = target.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0x6c).toChar() }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            chars[index] = (chars[index].code.xor(key.xor(when (index % 7) {
                0 -> 6
                1 -> 64
                2 -> 119
                3 -> 126
                4 -> 37
                5 -> 31
                else -> 108
            }))).toChar()
        }
        return String(chars).intern()
    }
}
