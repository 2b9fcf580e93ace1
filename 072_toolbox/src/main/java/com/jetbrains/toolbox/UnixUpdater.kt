/*
 * Implements the Unix behaviour of a BaseUpdater: it builds a download task under the home
 * directory, writes or deletes an autostart file, runs scripts through a fixed executable, and
 * launches a process after testing whether the target directory is writable. All path, argument
 * and message text comes from strings16, which the companion's init fills once before any instance
 * method can run. In startProcess, a write probe decides whether two preparatory commands run and
 * which flag goes to the final command. A failure in any of those commands raises
 * throwInvalidState. setAutoStart and stop both go through applyAutoStart.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class UnixUpdater(context: Context2, file: File) : BaseUpdater(context, file) {
    override fun createState(l: Request): Task =
        DownloadTask(AppDirs.homeDir / strings16[27] / strings16[20], l)

    override fun setAutoStart(z: Boolean) {
        // When settings reports autostart as managed, the request is ignored and no file is
        // touched.
        if (settings.isAutoStartManaged()) {
            return
        }
        applyAutoStart(z)
    }

    override fun setPath(s: String) {
        // The argument is placed between a fixed prefix and a closing double quote, so it ends up
        // quoted inside the script text.
        runScript(strings16[18] + s + '"')
    }

    override fun reset() {
        runScript(strings16[37])
    }

    /**
     * This always removes autostart, and it skips the managed check that setAutoStart makes.
     */
    override fun stop() {
        applyAutoStart(false)
    }

    override val path2: String
        get() = strings16[39]

    override fun checkAndLog(s: String) {
        BaseUpdater.execute(
            strings16[21],
            strings16[6], s
        )
    }

    override fun logIfUnknown(s: String) {
        // When tryExecute returns true, nothing else happens; otherwise a message goes to W9.b and
        // the base implementation runs.
        if (BaseUpdater.tryExecute(strings16[30], s)) {
            return
        }
        W9.b("${strings16[2]}$s${strings16[31]}")
        super.logIfUnknown(s)
    }

    /**
     * The target file is homeDir / strings16[4] / strings16[16] / strings16[19], and only its
     * parent directory is created.
     */
    override fun applyAutoStart(z: Boolean) {
        val qis = AppContext.sharedValues
        val file = AppDirs.homeDir
        val file1 = (file / strings16[4]) / strings16[16]
        val file2 = file1 / strings16[19]
        val qis1 = qis
        if (z) {
            file1.mkdirs()
            W9.b("${strings16[3]}$file2")
            file2.writeText(
                strings16[23] + AppDirs.runtimeDir + strings16[38]
            )
            // The method returns early only when z is true and sharedValues is non-null; every
            // other case reaches the delete below.
            if (qis1 != null) {
                return
            }
        }
        W9.b("${strings16[42]}$file2")
        file2.delete()
    }

    /**
     * The fixed argument strings16[22] comes before the script text in the argument list.
     */
    private fun runScript(script: String) {
        ProcessRunner.runWithMode(
            File(strings16[33]),
            listOf(strings16[22], script)
        )
    }

    override fun startProcess(s: String) {
        val file = AppDirs.parentDir
        val file2 = File(s) / strings16[29]
        // z records whether a probe file could be written inside directory s.
        var z = true
        try {
            file2.writeText(strings16[10])
        } catch (unused: Throwable) {
            W9.d("${strings16[36]}$file2")
            z = false
        }
        // The probe file is deleted whether or not the write succeeded.
        file2.delete()
        W9.a("${strings16[40]}$file${strings16[7]}$s")
        if (z) {
            // Both preparatory commands run only after a successful probe, and any Throwable from
            // either one becomes throwInvalidState("").
            try {
                ProcessRunner.runWithTimeout(
                    File(strings16[26]),
                    listOf(strings16[25], s)
                )
            } catch (th: Throwable) {
                W9.d("${strings16[5]}$s ${th.message}")
                throw throwInvalidState("")
            }
            try {
                ProcessRunner.runWithTimeout(
                    File(strings16[24]),
                    listOf(strings16[28], file.absolutePath, s)
                )
            } catch (th2: Throwable) {
                W9.d("${strings16[0]}$file${strings16[11]}$s${th2.message}")
                throw throwInvalidState("")
            }
        }
        // The flag is strings16[15] when the probe succeeded and strings16[12] otherwise; a
        // processId of 4321 is passed as "4321".
        val strArr = arrayOf(s, strings16[45], if (z) strings16[15] else strings16[12], strings16[1], AppState.processId.toString())
        val mutableList =
            mutableListOf(
                *strArr
            )
        // The extra argument is appended last, and only when that setting is enabled.
        if (settings.isExtraLaunchArgEnabled()) {
            mutableList.add(strings16[35])
        }
        try {
            ProcessRunner.runWithMode(
                File(strings16[8]),
                mutableList
            )
        } catch (unused2: Throwable) {
            W9.d(strings16[41])
            throw throwInvalidState("")
        }
        // The final command runs in both cases, but after a failed probe the method still throws
        // with strings16[9] followed by s.
        if (z) {
            return
        }
        throw throwInvalidState(strings16[9] + s)
    }

    companion object {
        private val strings16: Array<String>

        // The strings are kept encoded in two packed sources and decoded once when the class loads.
        init {
            val decoded = arrayOfNulls<String>(46)
            var count = 0
            var source = ""
            var length = source.length
            var segmentLength = '\u001d'.code
            var offset = -1
            var key = 104
            var secondPart = false
            // The character just past each segment gives the next segment's length and is skipped.
            // When the first part runs out, the second starts with key 40 and length 8, and the
            // loop ends after it.
            while (true) {
                offset++
                decoded[count++] = decodeString(key, prepareChars(source.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    segmentLength = source[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                source = ""
                length = source.length
                segmentLength = 8
                offset = -1
                key = 40
                secondPart = true
            }
            // The cast relies on the loop having filled all 46 slots.
            @Suppress("UNCHECKED_CAST")
            strings16 = decoded as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character segments get this extra xor with 0xb before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask chosen by index mod 7; with key 104, indices
         * 0 and 7 both use 104 xor 51 = 91.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 22
                    2 -> 110
                    3 -> 75
                    4 -> 111
                    5 -> 70
                    else -> 11
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Calling intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
