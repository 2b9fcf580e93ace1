/*
 * Builds an operating-system-specific launch command string for an installed item. buildCommand
 * stamps a prefix with the current local date-time and picks one of three builders. Each builder
 * resolves a file or directory from the item's install path and settings, and reports through
 * ErrorReporter.fail when it is missing or not supported. It then joins entries of the strings
 * table around the prefix and that path. The table is decoded once, when the object is first
 * initialized, and every text piece comes from it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PackageType
import kotlin.b.pl
import java.io.File
import java.time.LocalDateTime

object LaunchCommandBuilder {
    fun buildCommand(item: InstalledItem): String {
        // The prefix embeds LocalDateTime.now(), so commands built at different moments differ in
        // this part even for the same item.
        val prefixCommand = "${strings[16]}${LocalDateTime.now()}"
        return when {
            OperatingSystem.isWindows -> buildPrimaryCommand(item, prefixCommand)
            OperatingSystem.isLinux -> buildSecondaryCommand(item, prefixCommand)
            OperatingSystem.isMac -> buildPackageCommand(item, prefixCommand)
            else -> {
                // No command is built when none of the three platform flags is set.
                ErrorReporter.fail(strings[15])
            }
        }
    }

    private fun buildPrimaryCommand(item: InstalledItem, startCommandString: String): String {
        val executable = resolveExecutable(item)
        // trimMargin strips leading blanks plus the default '|' margin prefix from each line of
        // the assembled text; the Linux builder returns its text without this step.
        return buildString {
            append(strings[10])
            append(startCommandString)
            append(strings[0])
            append(ExecutableInspector.needsQuoting(pl.a(executable.absolutePath)))
            append(strings[24])
        }.trimMargin()
    }

    /**
     * Only existence is checked, not whether the file can be executed; the error names the item's
     * settings name and item.file.
     */
    private fun resolveExecutable(item: InstalledItem): File {
        val file = FileUtils.resolveChild(File(item.installPath), item.settings.packageInfo.fileName)
        if (!file.exists()) {
            ErrorReporter.fail("${strings[2]}${item.settings.name}${strings[9]}${item.file}")
        }
        return file
    }

    private fun buildSecondaryCommand(item: InstalledItem, startCommandString: String): String {
         val executablePath = resolvePrimaryExecutablePath(item)
        return buildString {
            append(strings[3])
            append(startCommandString)
            append(strings[26])
            append("")
            append(executablePath)
            append(strings[23])
        }
    }
    /**
     * Resolves the same child as resolveExecutable but returns the absolute path string, and its
     * error message names the install path instead.
     */
    private fun resolvePrimaryExecutablePath(item: InstalledItem): String {
        val file = FileUtils.resolveChild(File(item.installPath), item.settings.packageInfo.fileName)
        if (!file.exists()) {
            ErrorReporter.fail("${strings[13]}${item.installPath}")
        }
        return file.absolutePath
    }

    private fun buildPackageCommand(item: InstalledItem, startCommandString: String): String {
        val directory = resolvePackageDirectory(item)
        return buildString {
            append(strings[6])
            append(startCommandString)
            append(strings[19])
            append(getOpenCommand(directory, item.settings.buildInfo.number))
            append(strings[18])
        }.trimMargin()
    }

    /**
     * A Dmg package is validated through item.file, while a Zip package is resolved under
     * installPath with resolveWithinRoot; any other package type is reported as unsupported.
     */
    private fun resolvePackageDirectory(item: InstalledItem): String {
        val os = Environment.getName()
        val pkgType = item.settings.packageInfo.packageType
        val pkgFile = item.file

        val path = when (pkgType) {
            PackageType.Dmg -> {
                val dmgFile = pkgFile
                // Both conditions are required: the file must exist and its absolute path must end
                // with table entry 25.
                if (!(dmgFile.exists() && dmgFile.absolutePath.endsWith(strings[25]))) {
                    ErrorReporter.fail("${strings[2]}$dmgFile")
                }
                val resolvedApp = Defaults.findApplication(dmgFile)
                    ?: ErrorReporter.fail("${strings[4]}$dmgFile")
                val resolved = resolvedApp.absolutePath
                // Without an environment name a .dmg package is reported as unsupported
                if (os == null) {
                    ErrorReporter.fail("${strings[20]}$pkgType")
                }
                resolved
            }
            PackageType.Zip -> {
                val macOsAppFileName = item.settings.packageInfo.fileName
                val child = FileUtils.resolveWithinRoot(File(item.installPath), macOsAppFileName)
                // canonicalPath resolves links and relative segments, so the existence check and
                // the returned value use the real location.
                val resolved = child.canonicalPath
                if (!File(resolved).exists()) {
                    ErrorReporter.fail("${strings[14]}${resolved}${strings[22]}")
                }
                resolved
            }
            else -> {
                ErrorReporter.fail("${strings[20]}$pkgType")
            }
        }
        val fallback = pkgFile
        // This branch runs only when the chosen path is an empty string; item.file appears only in
        // the error text.
        return path.ifEmpty {
            ErrorReporter.fail("${strings[8]}$fallback")
        }
    }

    /**
     * Build numbers from 201000 up take the entry 27/12 form; for example 203456 takes it, while
     * 193000 takes the entry 7/1 form.
     */
    private fun getOpenCommand(path: String, buildNumber: Int): String {
        return if (buildNumber >= 201000) {
            "${strings[27]}${path}${strings[12]}"
        } else {
            "${strings[7]}${path}${strings[1]}"
        }
    }

    // Decodes the string table used by this builder
    private val strings: Array<String> = run {
        // Fills 28 slots. A character gives the chunk length, that many characters are sliced, and
        // toXorChars and decode turn them into one entry with key 14. A second stage then repeats
        // this with key 99, and the cast below requires every slot to be filled.
        val decoded = arrayOfNulls<String>(28)
        var count = 0
        var encoded = ""
        var length = "".length
        var chunkLength = '\u01a1'
        var offset = -1
        outer@
        while (true) {
            var key = 14
            offset++
            var chunk = encoded.substring(offset, offset + chunkLength.code)
            var stage = -1
            while (true) {
                val value = decode(key, toXorChars(chunk))
                if (stage == 0) {
                    decoded[count++] = value
                    offset += chunkLength.code
                    if (offset < length) {
                        chunkLength = encoded[offset]
                    } else {
                        break@outer
                    }
                } else {
                    decoded[count++] = value
                    offset += chunkLength.code
                    if (offset < length) {
                        chunkLength = encoded[offset]
                        continue@outer
                    }
                    encoded = ""
                    length = "".length
                    chunkLength = '\u0002'
                    offset = -1
                }
                key = 99
                offset++
                chunk = encoded.substring(offset, offset + chunkLength.code)
                stage = 0
            }
        }
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    /**
     * Chunks shorter than two characters get an extra xor with 0x61 before decode; longer chunks
     * pass through unchanged.
     */
    private fun toXorChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x61).toChar()
        }
        return chars
    }

    /**
     * Each character is xored with key xor a mask chosen by index mod 7. For example, index 8
     * gives mask 111, and with key 14 the character is xored with 97. intern returns the pooled
     * instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 44
                1 -> 111
                2 -> 102
                3 -> 10
                4 -> 126
                5 -> 13
                else -> 97
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
