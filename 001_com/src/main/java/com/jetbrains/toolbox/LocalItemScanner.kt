/*
 * Scans the subfolders of a fixed directory and turns each one's JSON package file into a
 * ReleaseInfo2 with major, minor, channel, arch and priority. Directory names and JSON keys come
 * from a string table decoded once in the companion initializer. getItems runs a fresh scan on
 * every call and keeps no cache.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok
import java.io.File
import org.tinylog.kotlin.Logger

class LocalItemScanner {
    
    companion object {
        
        private val strings: Array<String>
        
        init {
            // The table is stored in two encoded parts; every chunk is prefixed by its length.
            val table = arrayOfNulls<String>(16)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '+'.code
            var position = -1
            var seed = 15
            var secondPart = false
            // Decodes one length-prefixed chunk per pass. It switches data, first length and seed
            // once for the second part, then stops.
            while (true) {
                position++
                val chunkText = data.substring(position, position + chunk)
                table[count++] = decode(seed, prepare(chunkText))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = '\t'.code
                position = -1
                seed = 77
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = table as Array<String>
            strings = decoded
        }

        /**
         * Chunks shorter than two characters get an extra XOR before decoding.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the seed combined with a mask that cycles every seven
         * positions, and interns the resulting string.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 125
                    2 -> 16
                    3 -> 94
                    4 -> 80
                    5 -> 20
                    else -> 88
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
        
        private fun loadItems(): List<ReleaseInfo2> {
            val toolboxBinDir = File(ok.a(oj.F))
            // The services directory sits two fixed child levels below the base directory returned
            // by ok.a.
            val toolboxDir = FileUtils2.resolveChild(toolboxBinDir, strings[3])
            val pluginServicesPath = FileUtils2.resolveChild(toolboxDir, strings[6])

            Logger.info(strings[2] + pluginServicesPath)

            val result = ArrayList<ReleaseInfo2>()
            // File.listFiles returns null when the path is not a readable directory. Then the
            // method logs and returns an empty list instead of failing.
            val pluginServicesDirs = pluginServicesPath.listFiles()
            if (pluginServicesDirs == null) {
                Logger.info(strings[15] + pluginServicesPath)
                return emptyList()
            }
            for (pluginServicesDir in pluginServicesDirs) {
                val pluginServicesPackageJson = FileUtils2.resolveChild(pluginServicesDir, strings[12])
                // Subfolders without the package file are skipped, so stray folders add nothing.
                if (!pluginServicesPackageJson.exists()) {
                    Logger.info(strings[4] + pluginServicesPackageJson)
                    continue
                }
                // Each folder has its own try, so one malformed file is logged and skipped and the
                // rest are still read.
                try {
                    val init = pluginServicesPackageJson.readBytes()
                    val pkgJson = FileUtils2.parseJson(init, pluginServicesPackageJson.path)
                    val major = JsonFactory.intOrDefault(pkgJson.get(strings[9]))
                    val minor = JsonFactory.intOrDefault(pkgJson.get(strings[8]))
                    // Channel, arch and priority are read from a nested object. Major and minor
                    // are read from the top level.
                    val metadata = JsonFactory.asJsonObject(pkgJson.get(strings[11]))
                    val channel = JsonFactory.stringOrDefault(metadata.get(strings[14]))
                    val arch = JsonFactory.stringOrDefault(metadata.get(strings[5]))
                    val priority = JsonFactory.intOrDefault(metadata.get(strings[7]))
                    val r = ReleaseInfo2(pluginServicesDir, major, minor, channel, arch, priority)
                    val infoText = StringBuilder()
                        .append(strings[0])
                        .append(r)
                        .toString()

                    Logger.info(infoText)
                    result.add(r)
                } catch (e: Throwable) {
                    val logText = StringBuilder().append(strings[13]).append(pluginServicesDir).toString()
                    Logger.c(e, logText)
                }
            }
            return result
        }

        /**
         * Static entry point that scans the disk again on every call.
         */
        @JvmStatic
        fun getItems(): List<ReleaseInfo2> = loadItems()
    }
}
