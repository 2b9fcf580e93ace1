/*
 * Installs and configures the application by driving external processes whose executable paths,
 * fixed arguments and log messages come from a string table decoded once in the companion object.
 * install probes whether the target directory is writable. That result decides whether two
 * preparatory commands run and which flag the final user-level command receives, and a failed
 * probe is reported afterwards. applyEnabled writes or deletes an enable marker file under the
 * user's home, reached through setEnabled and cleanup. Smaller overrides route paths and start
 * requests through the shared runLauncher helper or the base class.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class AppUpdater(args: CommandLineArgs,
                        directory: File) : AbstractInstaller(args, directory) {

    override fun install(path: String) {
        val rootDir = AppPaths.rootDir
        // Stays true only if the probe file below can be written; it then gates the two
        // preparatory commands, selects the flag in the final command and decides the closing
        // failure.
        var registryBuildResult = true
        val installDir = File(path)
        val pathFile = installDir.fileExists(strings[25])
        try {
            pathFile.writeText(strings[30])
        } catch (ex: Throwable) {
            // failed to create the file, just log and continue
            Logger.Zc("${strings[34]}$pathFile")
            registryBuildResult = false
        }

        // The probe file is removed whether or not the write succeeded.
        pathFile.delete()

        Logger.Za("${strings[41]}$rootDir${strings[21]}$path")

        if (registryBuildResult) {
            try {
                ProcessFileManager.runWithTimeout(
                        File(strings[40]),
                        listOf(strings[0], path)
                )
            } catch (ex: Throwable) {
                // Each preparatory command's failure is logged with its path and exception message
                // before fail is called.
                Logger.Zc("${strings[45]}$path ${ex.message}")
                fail("")
            }
            try {
                ProcessFileManager.runWithTimeout(
                        File(strings[23]),
                        listOf(strings[39], rootDir.absolutePath, path)
                )
            } catch (ex: Throwable) {
                Logger.Zc("${strings[38]}$rootDir${strings[29]}$path${ex.message}")
                fail("")
            }
        }

        // Example: with a writable directory the list is path, strings[20], strings[22],
        // strings[19] and the desktop flag as "true" or "false"; an unwritable one swaps in
        // strings[3].
        val commands: MutableList<String> = mutableListOf(path, strings[20], if (registryBuildResult) {
            strings[22]
        } else {
            strings[3]
        }, strings[19], PlatformInfo.hasDesktopFlag().toString())

        if (options.extraArgument) {
            commands.add(strings[33])
        }

        try {
            ProcessFileManager.runAsUser(File(strings[16]), commands)
        } catch (ex: Throwable) {
            Logger.Zc(strings[15])
            fail("")
        }

        // Checked last so the final command still runs for an unwritable directory before the
        // failure is reported.
        if (!registryBuildResult) {
            fail("${strings[13]}$path")
        }
    }

    override fun cleanup() {
        // Always clears the marker, unlike setEnabled, which skips the change when
        // options.supported is set.
        applyEnabled(false)
    }

    override fun setEnabled(enabled: Boolean) {
        // When options.supported is set, the request is ignored and the marker file is left as it
        // is.
        if (options.supported) {
            return
        }
        applyEnabled(enabled)
    }

    override fun applyEnabled(enabled: Boolean) {
        val homeDir = AppPaths.userHome
        val localSettings = homeDir.fileExists(strings[18]).fileExists(strings[43])
        val returnToBroken = InstalledTool.release
        val enableMarkerFile = localSettings.fileExists(strings[37])
        if (enabled) {
            localSettings.mkdirs()

            Logger.Zd("${strings[7]}$enableMarkerFile")
            enableMarkerFile.writeText("${strings[1]}${AppPaths.updateDir}${strings[36]}")
            // When InstalledTool.release is true, execution falls through and the marker just
            // written is deleted again, so enabling leaves no marker in that case.
            if (!returnToBroken) {
                return
            }
        }
        Logger.Zd("${strings[8]}$enableMarkerFile")
        enableMarkerFile.delete()
    }

    override fun registerPath(path: String) {
        // The path is appended to a prefix and closed with a double quote, then passed as a single
        // argument.
        runLauncher("${strings[24]}$path\"")
    }

    override fun checkPath(path: String) {
        AbstractInstaller.execute(strings[42], strings[44], path)
    }

    override fun checkExecutable(path: String) {
        // A true result from handle means the path needs no further check; otherwise the base
        // check runs after logging.
        if (AbstractInstaller.handle(strings[28], path)) {
            return
        }
        Logger.Zd("${strings[17]}$path${strings[6]}")
        super.checkExecutable(path)
    }

    override fun getInstalledVersion(): String = strings[26]

    override fun createTask(context: EntryLookup): AbstractItemListener =
            CachedAppInstaller(
                    AppPaths.userHome.fileExists(strings[2]).fileExists(strings[31]),
                    context
            )

    override fun start() {
        runLauncher(strings[11])
    }

    /**
     * Shared by registerPath and start: runs one fixed executable as the user with a fixed first
     * argument followed by the given command.
     */
    private fun runLauncher(command: String) {
        ProcessFileManager.runAsUser(File(strings[9]), listOf(strings[10], command))
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the encoded string table of this class.
        init {
            val table = arrayOfNulls<String>(46)
            var index = 0
            var data = ""
            var length = "".length
            // The first part's length is preset here; every later length is read from the
            // character just before that part.
            var chunk = '\u0003'.code
            var pos = -1
            outer@ while (true) {
                // Parts of the first section are decoded with key 110, and those after the section
                // switch with key 26.
                var key = 110
                pos++
                var part = data.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decode(key, toChars(part))
                    if (stage == 0) {
                        table[index++] = decoded
                        pos += chunk
                        if (pos >= length) {
                            break@outer
                        }
                        chunk = data[pos].code
                    } else {
                        table[index++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = data[pos].code
                            continue@outer
                        }
                        // When the first section is used up, the walk resets to the start of the
                        // second section with stage 0, where running past its end ends the loop.
                        data = ""
                        length = "".length
                        chunk = '\u0002'.code
                        pos = -1
                    }
                    key = 26
                    pos++
                    part = data.substring(pos, pos + chunk)
                    stage = 0
                }
            }
            strings = table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character part gets an extra XOR with 0x22 before the common decoding.
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is combined with the key; for key
                // 110 at index 0 the XOR value is 110 xor 56 = 86, and index 7 uses the same
                // value.
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 86
                    2 -> 2
                    3 -> 89
                    4 -> 62
                    5 -> 51
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
