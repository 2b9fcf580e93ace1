/*
 * Finds installed instances by listing the subdirectories of a settings folder under a base path
 * from rA.a(rz.F), then reading a JSON file in each one into a VsInstance. Every read of installed
 * runs the whole scan again, so nothing is cached and the result reflects the disk at that moment.
 * A missing folder yields an empty list. A missing or malformed file skips only that entry, and
 * the rest are still returned. All path segments, JSON keys and log texts come from the
 * sixteen-entry string table built when the object is initialized.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File
import org.tinylog.a.W7

object ManifestScanner {

    private val strings: Array<String> = initStrings()

    private fun scanInstalled(): List<VsInstance> {
        val profiles = File(rA.a(rz.F))
        val settingsPath: File = resolve(resolve(profiles, strings[0]), strings[5])
        W7.b(strings[3] + settingsPath)
        
        val results = mutableListOf<VsInstance>()
        // listFiles returns null when the path is not a directory or cannot be read; in that case
        // the code logs and returns an empty list.
        val rawDirs = settingsPath.listFiles() ?: run {
            W7.b(strings[6] + settingsPath)
            return emptyList<VsInstance>()
        }

        // listFiles gives no ordering guarantee, so the order of the results can differ between
        // systems.
        for (dir in rawDirs) {
            val settingsFile = resolve(dir, strings[14])
            // Entries without the file, including plain files listed next to the directories, are
            // logged and skipped.
            if (!settingsFile.exists()) {
                W7.b(strings[10] + settingsFile)
                continue
            }

            try {
                val jsonRaw = settingsFile.readBytes()
                val jsonObject = parseFromBytes(
                    bytes = jsonRaw,
                    root = settingsFile.path
                )

                // The two top-level fields are read first; the nested object then goes through
                // objectOrEmpty before its three fields are read.
                val productId = jsonObject.a(strings[7]).u()
                val platformId = jsonObject.a(strings[2]).u()
                val addonsObj = objectOrEmpty(jsonObject.a(strings[15]))
                val productName = addonsObj.a(strings[9]).asString()
                val versionLabel = addonsObj.a(strings[11]).asString()
                val versionCode = addonsObj.a(strings[4]).u()
                val vsInstance = VsInstance(
                    directory = dir,
                    productId = productId,
                    platformId = platformId,
                    productName = productName,
                    version = versionLabel,
                    versionNumber = versionCode
                )
                W7.b(strings[8] + vsInstance)

                results.add(vsInstance)
            } catch (e: Throwable) {
                W7.c(e, strings[13] + dir)
            }
        }

        return results
    }

    val installed: List<VsInstance> 
        get() = scanInstalled()

    // Builds the string table from its encoded chunks; the second source uses a different key.
    private fun initStrings(): Array<String> {
        val table = arrayOfNulls<String>(16)
        var index = 0
        var source = ""
        var length = source.length
        var chunkLength = '\t'.code
        var position = -1
        var key = 7
        var secondSource = false
        while (true) {
            position++
            table[index++] = decryptString(key, prepareKey(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = source[position].code
                continue
            }
            if (secondSource) {
                break
            }
            secondSource = true
            source = ""
            length = source.length
            // This is the starting chunk length for the second source.
            chunkLength = '\b'.code
            position = -1
            key = 94
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun prepareKey(source: String): CharArray {
        val chars = source.toCharArray()
        // Only one-character chunks get this extra XOR.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven positions, so index 7 uses the same mask as index 0.
            val mask = when (index % 7) {
                0 -> 83
                1 -> 92
                2 -> 10
                3 -> 16
                4 -> 73
                5 -> 25
                else -> 33
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
