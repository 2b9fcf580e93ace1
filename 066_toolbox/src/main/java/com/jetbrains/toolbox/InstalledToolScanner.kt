/*
 * Builds a list of JavaRuntimeInfo records by walking the children of a directory resolved under a
 * base path and reading one JSON metadata file from each. A child without that file is logged and
 * skipped, and a child whose file fails to read or parse is logged and left out without stopping
 * the scan. getInstalledTools rescans on every call, with nothing cached. Keys, file names and log
 * texts come from a string table decoded once when the object initialises.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok

import java.io.File

import org.tinylog.kotlin.Logger

object InstalledToolScanner {
    /**
     * Filled in decode order: the chunks of the first segment, then those of the second.
     */
    private val strings: Array<String> = decodeStrings()

    /** Reads the metadata file of every entry in the scanned directory. */
    private fun loadInstalledTools(): List<JavaRuntimeInfo> {
        val userConfig = File(ok.a(oj.F))
        val registryDir = userConfig.resolveFile(strings[0]).resolveFile(strings[1])
        Logger.info("${strings[10]}$registryDir")
        val result = mutableListOf<JavaRuntimeInfo>()
        // listFiles gives null when the path is missing or not a directory, so that case yields an
        // empty list instead of an exception.
        val entries = registryDir.listFiles()
        if (entries == null) {
            Logger.info("${strings[2]}$registryDir")
            return emptyList()
        }
        for (entry in entries) {
            val metaFile = entry.resolveFile(strings[15])
            if (!metaFile.exists()) {
                Logger.info("${strings[9]}$metaFile")
                continue
            }
            // Catching Throwable keeps one bad metadata file from aborting the scan of the
            // remaining entries.
            try {
                val json = parseJson(metaFile.readBytes(), metaFile.path)
                val platformMeta = json.get(strings[3]).intValue()
                val version = json.get(strings[12]).intValue()
                // Vendor, arch and bitness are read from this nested object; the first two numbers
                // come from the top level.
                val componentMeta = json.get(strings[6]).objectValue()
                val vendor = componentMeta.get(strings[13]).stringValue()
                val arch = componentMeta.get(strings[7]).stringValue()
                val bitness = componentMeta.get(strings[5]).intValue()
                val info = JavaRuntimeInfo(entry, platformMeta, version, vendor, arch, bitness)
                Logger.info("${strings[4]}$info")
                result.add(info)
            } catch (e: Throwable) {
                Logger.c(e, "${strings[8]}$entry")
            }
        }
        return result
    }

    /** Returns the entries found by [loadInstalledTools]. */
    fun getInstalledTools(): List<JavaRuntimeInfo> {
        return loadInstalledTools()
    }

    // Splits each packed segment into length-prefixed chunks and decodes them with the segment key.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(16)
        var count = 0
        // Each Triple is (packed text, XOR key, length of first chunk). With a first length of 9,
        // chars 0–8 form the first string and char 9 holds the next length; if its code is 4,
        // chars 10–13 follow and index moves to 14.
        for ((packed, key, firstLength) in listOf(Triple("", 70, 9), Triple("", 85, 10))) {
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                result[count++] = decode(key, toMaskedChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) break
                chunkLength = packed[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Only single-char chunks get this extra XOR before the shared decode step.
     */
    private fun toMaskedChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The salt cycles every 7 positions; with key 70, position 8 uses salt 60, so the mask
            // is 70 xor 60 = 122.
            val salt = when (index % 7) {
                0 -> 47
                1 -> 60
                2 -> 84
                3 -> 9
                4 -> 33
                5 -> 86
                else -> 75
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        // intern makes equal decoded texts share one pooled instance.
        return String(chars).intern()
    }
}
