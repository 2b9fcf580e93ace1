/*
 * Installs a bundled resource, writes a properties file into the cache directory and then runs a
 * helper program found on the search path. All literal text comes from a table in the companion
 * object that is decoded once, when the class is first used. In install(), the resource copy, the
 * directory creation, writeConfig and applyFileSettings run in that order. A failed copy or a
 * failed helper run is logged and does not stop the steps after it. runFirstAvailable launches, as
 * the user, the first of several named programs it can find.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import kotlin.b.sU
import kotlin.b.te
import kotlin.r9
import org.tinylog.a.W7

class ToolboxInstaller private constructor() {

    fun writeConfig(configDir: File, allLocale: Boolean) {

        val renamer1 = File(configDir, strings[27]).absolutePath

        // An environment variable, when set, replaces the install directory; allLocale then picks
        // which of two suffixes is appended.
        val fullPath1 = (System.getenv(strings[2]) ?: AppPaths.instance.getInstallDir().absolutePath) +
            (if (allLocale) strings[24] else strings[38])

        val baseDirPath = PathUtils.resolve(AppPaths.instance.getBaseDir(), strings[39]).absolutePath

        // Ten entries: only the first two use the computed paths, and the other eight come from
        // fixed table strings.
        val content1 = te.b(
            r9.a(strings[41], baseDirPath),
            r9.a(strings[5], fullPath1),
            r9.a(strings[1], strings[8]),
            r9.a(strings[20], strings[16]),
            r9.a(strings[14], strings[32]),
            r9.a(strings[15], strings[3]),
            r9.a(strings[30], strings[12]),
            r9.a(strings[37], strings[10]),
            r9.a(strings[28], strings[21]),
            r9.a(strings[29], strings[6])
        )

        val fileMode = te.a(r9.a(strings[26], strings[33]), r9.a(strings[40], strings[42]), r9.a(strings[9], strings[31]), r9.a(strings[44], strings[36]))

        // The file is written before the helper runs, so the helper sees the new file.
        PackageInstallHandler.Companion2.writeProperties(renamer1, content1, fileMode)
        W7.i.b(strings[0] + renamer1)
        W7.i.b(strings[25])
        try {
            // If the lookup finds nothing, ErrorReporter2.throwAll is reached, and the catch below
            // logs the result instead of letting it escape.
            val updateUtil: File = AppPaths.instance.findOnPath(strings[4]) ?: ErrorReporter2.throwAll(strings[11])
            ProcessLauncher.executeWithTimeout(updateUtil, sU.b(strings[19], strings[13], strings[22]))
        } catch (t: Throwable) {
            W7.i.d(t, strings[17])
        }
    }

    fun install() {
        // The target path comes from PackageInstallHandler, the class that later applies the file
        // settings.
        val backupRenamer = File(PackageInstallHandler.Companion2.getFilePath())
        try {
            val stream2 = javaClass.getResourceAsStream(strings[23])
            stream2.use { input ->
                FileOutputStream(backupRenamer).use { output ->
                    input.copyTo(output)
                }
            }

        } catch (t: Throwable) {
            // A failed copy is only logged, so the cache directory and config steps still run.
            W7.i.d(t, strings[18])
        }
        val cacheDir1 = AppPaths.instance.getCacheDir()
        if (!cacheDir1.exists()) {
            // mkdir creates only the last directory level, so this step relies on the parent
            // directory already existing.
            cacheDir1.mkdir()
        }

        writeConfig(cacheDir1, false)
        PackageInstallHandler.Companion2.applyFileSettings()
    }

    fun runFirstAvailable(path: List<String>, args: List<String> = sU.a()) {
        var canUseGnomeTerminal = Checks.getState()

        // Names are tried in list order, and the first one found on the path is launched and ends
        // the call.
        for (running in path) {
            val currentJetBrains1 = AppPaths.instance.findOnPath(running)
            if (currentJetBrains1 != null) {
                ProcessLauncher.executeAsUser(currentJetBrains1, args, null, runMode = RunMode.RunAsUser)
                return
            } else {
                // When Checks.getState() returns null, only the first name in the list is looked
                // up before the fallback.
                if (canUseGnomeTerminal == null) break
            }
        }

        // Runs when nothing was launched in the loop, using a fixed directory and a name derived
        // from the list.
        ProcessLauncher.executeAsUser(File(strings[43], sU.d(path)), args, null, runMode = RunMode.RunAsUser)

    }


    companion object {

        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its packed, XOR-encoded segments
        private fun decodeStrings(): Array<String> {
            // Has room for 47 entries, filled in the order the chunks appear.
            val decoded = arrayOfNulls<String>(47)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u001b'.code
            var pos = -1
            outer@ while (true) {
                var key = 81
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    // The first segment is decoded with key 81 and the second with key 80; stage
                    // tells which segment is being read.
                    val value = decode(key, prepare(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos >= length) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        // The character just after a chunk holds the length of the next chunk.
                        chunkLength = data[pos].code
                    } else {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = '\u0004'.code
                        pos = -1
                    }
                    key = 80
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A chunk of only one character is XORed with 0x15 once more before the main
                // decode.
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 76
                    1 -> 95
                    2 -> 114
                    3 -> 11
                    4 -> 51
                    5 -> 56
                    else -> 21
                }
                // Each character is XORed with the key combined with a mask chosen by its index
                // modulo 7, so the masks repeat every seven characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
