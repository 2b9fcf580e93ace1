/*
 * Installs an application and manages its auto-start entry by running external commands and
 * writing files. The base package handler calls these overrides. installFrom checks whether the
 * target directory is writable and runs two setup commands only when it is. It then always
 * launches a final command that carries the current process id. Auto-start is switched on or off
 * by writing or deleting one file under the home directory. All paths, arguments and log texts
 * come from the shared strings table, which the companion object builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class UpdateInstaller2(commandLineArgs: CommandLineArgs, file: File) : AbstractPackageHandler(commandLineArgs, file) {

    override val path: String
        get() = strings[34]

    /**
     * The action's destination sits two levels below the home directory, and the given source is
     * passed through unchanged.
     */
    override fun createOperation(destination: ItemDescriptorSource): FileActionHandler {
        return ToolboxInstallAction(
            destination = childFile(childFile(AppDirectories.instance.homeDir, strings[44]), strings[5]),
            descriptorSource = destination
        )
    }

    override fun installFrom(file: String) {
        val appFolder = AppDirectories.instance.parentDir
        var hasWriteAccess = true
        // This write probe decides hasWriteAccess. The scratch file is deleted whether or not the
        // write succeeded.
        val project = childFile(File(file), strings[20])
        try {
            project.writeText(strings[9])
        } catch (e: Throwable) {
            W7.i.d("${strings[8]}$project")
            hasWriteAccess = false
        }
        project.delete()

        W7.i.a("${strings[30]}$appFolder${strings[31]}$file")
        // Both setup commands run only with write access. A failure in either is logged and
        // rethrown through ErrorReporter, so the second command never runs after the first fails.
        if (hasWriteAccess) {
            try {
                ShellExecutor.instance.runWithTimeout(
                    File(strings[4]),
                    listOf(strings[19], file)
                )
            } catch (e: Throwable) {
                W7.i.d("${strings[16]}$file ${e.message}")
                ErrorReporter.throwWrapped("")
            }

            try {
                ShellExecutor.instance.runWithTimeout(
                    File(strings[24]),
                    listOf(strings[43], appFolder.absolutePath, file)
                )
            } catch (e: Throwable) {
                W7.i.d("${strings[17]}$appFolder${strings[45]}$file${e.message}")
                ErrorReporter.throwWrapped("")
            }
        }

        // The final command always runs. Its third argument depends on write access, and it
        // receives this process's pid as text, e.g. pid 4321 becomes "4321".
        val allArguments = mutableListOf(
            file,
            strings[11],
            if (hasWriteAccess) strings[41] else strings[37],
            strings[21],
            FeatureFlags.PlatformInfo.pid.toString()
        )
        if (state.isIgnorePid) {
            allArguments.add(strings[18])
        }
        try {
            ShellExecutor.instance.runWithTimeout(File(strings[25]), allArguments)
        } catch (e: Throwable) {
            W7.i.d(strings[2])
            ErrorReporter.throwWrapped("")
        }

        // Without write access the install still fails here, after the final command has already
        // been launched.
        if (!hasWriteAccess) {
            ErrorReporter.throwWrapped("${strings[1]}$file")
        }
    }

    private fun runCommand(command: String) {
        ShellExecutor.instance.runWithTimeout(File(strings[0]), listOf(strings[35], command))
    }

    override fun manageAutoStart(enable: Boolean) {
        val serviceDir = childFile(childFile(AppDirectories.instance.homeDir, strings[27]), strings[40])
        val applications = childFile(serviceDir, strings[33])

        // Enabling creates the parent directories first, so the write does not fail on a missing
        // folder. The written content embeds the launcher directory.
        if (enable) {
            serviceDir.mkdirs()
            W7.i.b("${strings[29]}$applications")

            val runPath = AppDirectories.instance.launcherDir

            applications.writeText("${strings[28]}$runPath${strings[13]}")
        } else {
            W7.i.b("${strings[38]}$applications")
            applications.delete()
        }
    }

    override fun verify(file: String) {
        helper.verify(strings[14], strings[36], file)
    }

    override fun applyPermissions(isUpdate: Boolean) {
        // Auto-start is left untouched when elevation is enabled. Otherwise it is turned on or off
        // to match isUpdate.
        if (state.isElevationEnabled) return
        manageAutoStart(isUpdate)
    }

    override fun verifyInternal(file: String) {
        // Only when the helper check fails does it log and fall back to the base verification.
        if (helper.verify(strings[12], file)) return

        W7.i.b("${strings[22]}$file${strings[10]}")
        super.verifyInternal(file)
    }

    override fun finish() {
        runCommand(strings[3])
    }

    override fun discard() {
        manageAutoStart(false)
    }

    override fun writeToPath(file: String) {
        // The argument ends with a double quote placed directly after the file name.
        runCommand("${strings[6]}$file\"")
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Holds 46 entries filled once in init. Every path, argument and log text in the class is
         * read from it by index.
         */
        private val strings: Array<String>

        // Decodes the string table from its two encoded parts
        init {
            val table = arrayOfNulls<String>(46)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 18
            var index = -1
            var key = 94
            var lastPart = false
            while (true) {
                index++
                table[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastPart) break
                data = ""
                dataLength = "".length
                chunkLength = 12
                index = -1
                key = 100
                lastPart = true
            }
            strings = table as Array<String>
        }

        private fun toChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // A single-character part gets an extra XOR with 0x7f before the positional
                // decode.
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (n in chars.indices) {
                // The mask cycles every seven characters and is XORed with the per-part key, so
                // equal characters decode differently at different positions.
                val mask = when (n % 7) {
                    0 -> 4
                    1 -> 45
                    2 -> 58
                    3 -> 100
                    4 -> 58
                    5 -> 107
                    else -> 127
                }
                chars[n] = (chars[n].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
