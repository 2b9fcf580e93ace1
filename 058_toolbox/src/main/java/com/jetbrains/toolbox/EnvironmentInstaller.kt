/*
 * Prepares the local environment in three steps: install copies a bundled resource to the
 * analytics config path, makes sure the bin directory exists, and writes launcher properties there
 * through writeConfig before persisting analytics. writeConfig has analytics write a property map
 * and an options map to a file in the bin directory, then runs chmod found on PATH. runInstaller
 * runs, as the user, the first installer it finds on PATH. All literal text comes from the
 * companion's string table, which is filled when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.a.W7

internal class EnvironmentInstaller {
    fun install() {
        val configFile = File(analytics.getConfigPath())
        try {
            // Any failure here, including a missing resource, is only logged, and install carries
            // on to the next steps.
            EnvironmentInstaller::class.java.getResourceAsStream(strings[3]).use { source ->
                FileOutputStream(configFile).use { out ->
                    source.copyTo(out)
                }
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[2])
        }

        val binDirFile = AppPaths.binDir
        // mkdir creates only the last level and its result is not checked, so the parent must
        // already exist for writeConfig to use the directory.
        if (!binDirFile.exists()) {
            binDirFile.mkdir()
        }
        writeConfig(binDirFile, false)

        // Persisting runs last, after the config file and the launcher properties are written.
        analytics.persist()
    }

    /**
     * Queries are tried in list order and only the first one found on PATH is run; an empty list
     * skips the loop and then makes first() throw NoSuchElementException.
     */
    fun runInstaller(installerNameQueries: List<String>, installerArgs: List<String> = emptyList()) {
        for(installerNameQuery in installerNameQueries) {
            val resolvedInstallNameOnPath = AppPaths.findOnPath(installerNameQuery)
            if(resolvedInstallNameOnPath != null) {
                ProcessManager.runWithMode(resolvedInstallNameOnPath, installerArgs, null, mode = RunMode.RunAsUser)
                return
            }
        }
        // Nothing found on the path: fall back to a fixed location
        ProcessManager.runWithMode(File(strings[15], installerNameQueries.first()), installerArgs, null, mode = RunMode.RunAsUser)
    }

    fun writeConfig(binDir: File, isPortable: Boolean) {
        // Uses the named environment variable if it is set, otherwise libDir's absolute path, with
        // one of two suffixes appended depending on isPortable.
        val linLauncherContent = "${System.getenv(strings[33]) ?: AppPaths.libDir.absolutePath}${if (isPortable) strings[17] else strings[26]}"

        val linLauncherMac = File(binDir, strings[25]).absolutePath
        analytics.writeProperties(
            linLauncherMac,
            mapOf(
                strings[20] to AppPaths.configDir.resolveChild(strings[14]).absolutePath,
                strings[7] to linLauncherContent,
                strings[6] to strings[30],
                strings[43] to strings[44],
                strings[21] to strings[24],
                strings[28] to strings[8],
                strings[19] to strings[38],
                strings[46] to strings[11],
                strings[42] to strings[0],
                strings[40] to strings[27],
            ),
            optionsMap = mapOf(
                strings[39] to strings[10],
                strings[9] to strings[36],
                strings[45] to strings[29],
                strings[22] to strings[4],
            )
        )
        W7.i.b("${strings[31]}${linLauncherMac}")
        W7.i.b(strings[37])

        try {
            // If chmod is not on PATH, fatalError is called; anything it or the run throws is
            // caught below and only logged, so writeConfig still returns normally.
            val chmodExe = AppPaths.findOnPath(strings[12]) ?: fatalError(strings[16])
            ProcessManager.runWithTimeout(chmodExe, listOf(strings[35], strings[23], strings[1]))
        }
        catch (t: Throwable)
        {
            W7.i.d(t, strings[32])
        }
    }

    private companion object {
        // Encoded string table, decoded in two passes when the class is loaded
        val strings: Array<String> = decodeStrings()

        /**
         * Fills 47 slots in order, reading each chunk's length from the character just before it;
         * once the first encoded text runs out, a second pass starts with a new key and chunk
         * length.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(47)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u001b'.code
            var offset = -1
            var key = 56
            var lastPass = false
            while (true) {
                offset++
                table[count++] = decodeChunk(key, prepareChunk(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (lastPass) {
                    break
                }
                encoded = ""
                length = "".length
                chunkLength = '\u0016'.code
                offset = -1
                key = 96
                lastPass = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0xc before decodeChunk; longer chunks pass
         * through unchanged.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask chosen by its index modulo 7, so index 8 uses
         * mask 62; results are interned, so equal strings share one instance.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 62
                    2 -> 84
                    3 -> 92
                    4 -> 36
                    5 -> 103
                    else -> 12
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
