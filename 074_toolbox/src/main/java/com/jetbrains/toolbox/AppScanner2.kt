/*
 * Builds a list of ArchiveEntry records by walking the subdirectories of one folder under a base
 * path obtained from oD.a(oC.F), reading a JSON descriptor from each. getInstalledApps only runs
 * the scan, so every call reads the disk again and nothing is cached. Folder names, JSON keys and
 * log prefixes all come from the strings table, which is filled when the object initialises,
 * before any scan can run.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.oC
import com.sun.jna.platform.win32.oD
import java.io.File
import kotlin.b.p5
import kotlin.h.wv
import org.tinylog.kotlin.Logger

object AppScanner2 {

    /**
     * loadInstalledApps reads fixed indices up to 15, matching the 16 slots that decodeStrings
     * allocates.
     */
    private val strings: Array<String> = decodeStrings()

    private fun loadInstalledApps(): List<ArchiveEntry> {
        val file = File(oD.a(oC.F))
        val resolveChild =
            FileCopier.resolveChild(FileCopier.resolveChild(file, strings[13]), strings[0])
        Logger.info(strings[1] + resolveChild)
        val arrayList = ArrayList<ArchiveEntry>()
        val listFiles = resolveChild.listFiles()
        // File.listFiles returns null when the path is missing, is not a directory or cannot be
        // read, so the scan stops here and returns the result of p5.a() rather than throwing.
        if (listFiles == null) {
            Logger.info(strings[4] + resolveChild)
            return p5.a()
        }
        // The loop variable shadows the base folder, so each ArchiveEntry records its own
        // subdirectory.
        for (file in listFiles) {
            val resolveChild2: File = FileCopier.resolveChild(file, strings[11])
            // The run block lets a missing descriptor leave with return@run and continue with the
            // next subdirectory instead of ending the scan.
            run {
                if (!resolveChild2.exists()) {
                    Logger.info(strings[6] + resolveChild2)
                    return@run
                }
                // Any Throwable while reading or parsing one descriptor is logged with its
                // directory, and only that entry is dropped.
                try {
                    val bytes: ByteArray = wv.c(resolveChild2)
                    val parseJson: JsonObject = FileCopier.parseJson(bytes, resolveChild2.path)
                    // Two integers come from the top level and three values from a nested object;
                    // the constructor takes the directory first, then these in read order.
                    val asInt = JsonHelpers.getIntOrDefault(parseJson[strings[7]])
                    val asInt2 = JsonHelpers.getIntOrDefault(parseJson[strings[15]])
                    val jsonObject = JsonHelpers.asJsonObject(parseJson[strings[8]])
                    val asStringOrDefault =
                        JsonHelpers.getContentOrDefault(jsonObject[strings[3]])
                    val asStringOrDefault2 =
                        JsonHelpers.getContentOrDefault(jsonObject[strings[12]])
                    val asInt3 = JsonHelpers.getIntOrDefault(jsonObject[strings[5]])
                    val archiveEntry = ArchiveEntry(
                        file,
                        asInt,
                        asInt2,
                        asStringOrDefault,
                        asStringOrDefault2,
                        asInt3
                    )
                    Logger.info(strings[9] + archiveEntry)
                    arrayList.add(archiveEntry)
                } catch (th: Throwable) {
                    Logger.c(
                        th,
                        strings[10] + file
                    )
                }
            }
        }
        return arrayList
    }

    fun getInstalledApps(): List<ArchiveEntry> {
        return loadInstalledApps()
    }

    // Strings are stored encoded in two segments and decoded once when the object loads.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(16)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunk = '\r'.code
        var pos = -1
        var key = 42
        var lastSegment = false
        // The first chunk's length is set before the loop, and each later chunk is preceded by one
        // character whose code gives its length, which pos++ skips; when a segment runs out, the
        // next segment is loaded with its own length and key.
        while (true) {
            pos++
            result[count++] = decode(key, unmask(encoded.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = encoded[pos].code
            } else if (lastSegment) {
                break
            } else {
                encoded = ""
                length = encoded.length
                chunk = '\n'.code
                pos = -1
                key = 96
                lastSegment = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR; longer chunks pass through unchanged.
            chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask for each character is key XOR a salt that repeats every seven positions;
            // with key 42 at index 8 the salt is 35, giving 42 xor 35 = 9.
            val salt = when (index % 7) {
                0 -> 102
                1 -> 35
                2 -> 99
                3 -> 69
                4 -> 102
                5 -> 118
                else -> 64
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
