/*
 * Builds a platform-specific command string that launches an item's installed executable. It
 * chooses Windows, Linux or macOS from AppEnvironment and reports through ErrorReporter on any
 * other platform. Each branch resolves the executable under the item's install location, checks
 * it, and puts its path between fixed fragments from a decoded string table, together with a
 * suffix that carries the current local date-time. The macOS branch also picks the target by
 * package format and picks the open-command form by build number.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageFormat
import java.io.File
import java.time.LocalDateTime
import kotlin.b.p5

object ShellCommandBuilder {

    fun buildCommand(item: ToolboxItem): String {
        // The timestamp comes from LocalDateTime.now(), so two calls a moment apart yield
        // different commands.
        val suffix = strings[12] + LocalDateTime.now().toString()

        // Platforms are tested in the order Windows, Linux, Mac, and the first match decides the
        // branch.
        return if (AppEnvironment.instance.isWindows()) {
            windowsCommand(item, suffix)
        } else if (AppEnvironment.instance.isLinux()) {
            linuxCommand(item, suffix)
        } else if (AppEnvironment.instance.isMac()) {
            macCommand(item, suffix)
        } else {
            ErrorReporter.throwWrapped(strings[7])
        }
    }

    private fun windowsCommand(item: ToolboxItem, suffix: String): String {
        val explorerRoot = File(item.installLocation())
        val explorerRelative = item.product().packageInfo().executablePath()
        // The relative executable path from the package info is resolved against the install
        // directory.
        val executable = FileCopier.resolveChild(explorerRoot, explorerRelative)

        if (!executable.exists()) {
            ErrorReporter.throwWrapped(strings[1] + item.product().displayName() + strings[25] + item.installedFile())
        }

        // The absolute path goes through p5.a and then the encoder before insertion, and
        // trimMargin strips each line's leading whitespace up to the margin prefix in the combined
        // template.
        return (strings[0] + suffix + strings[20] + Encoder.instance.encode(p5.a(executable.absolutePath)) + strings[23]).trimMargin()
    }

    private fun linuxCommand(item: ToolboxItem, suffix: String): String {
        val targetDir = File(item.installLocation())
        val execRelative = item.product().packageInfo().executablePath()
        val execPath = FileCopier.resolveChild(targetDir, execRelative)

        if (!execPath.exists()) {
            ErrorReporter.throwWrapped(strings[18] + item.installLocation())
        }

        val safePath = execPath.absolutePath
        // Unlike the Windows branch, the path is inserted as it is, with no encoding and no
        // trimMargin.
        return strings[3] + suffix + strings[26] + "" + safePath + strings[16]
    }

    private fun macCommand(item: ToolboxItem, suffix: String): String {
        val packageFormat = item.product().packageInfo().format()
        val installedFileFolder: File = item.installedFile()
        // Dmg and Zip each yield a path, and every other format goes to the error branch.
        val computedParentFolder: String = when (packageFormat) {
            PackageFormat.Dmg -> {
                // The installed file must exist and its absolute path must end with a fixed suffix
                // from the table before its inner file is looked up.
                if (!installedFileFolder.exists() || !installedFileFolder.absolutePath.endsWith(strings[21])) {
                    ErrorReporter.throwWrapped(strings[1] + installedFileFolder)
                }

                val dmgInnerFile = FileExtractor.instance.findInnerFile(installedFileFolder)
                if (dmgInnerFile == null) {
                    ErrorReporter.throwWrapped(strings[6] + installedFileFolder)
                } else {
                    dmgInnerFile.absolutePath
                }
            }

            PackageFormat.Zip -> {
                val explorerRelative = item.product().packageInfo().executablePath()
                // The Zip branch uses resolveWithinRoot and canonicalPath, whereas the Windows and
                // Linux branches use resolveChild and absolutePath.
                val explorerMainFile = FileCopier.resolveWithinRoot(File(item.installLocation()), explorerRelative).canonicalPath
                val explorerMainFileStruct = File(explorerMainFile)
                if (!explorerMainFileStruct.exists()) {
                    ErrorReporter.throwWrapped(strings[15] + explorerMainFile + strings[2])
                }
                explorerMainFile
            }

            else -> {
                ErrorReporter.throwWrapped(strings[24] + packageFormat)
            }
        }

        // Catches an empty path from either format branch before it is placed into the command.
        if (computedParentFolder.isEmpty()) {
            ErrorReporter.throwWrapped(strings[14] + installedFileFolder)
        }

        // Builds numbered 201000 and above get the first open-command form: 201000 itself takes
        // it, and 200999 takes the second.
        val openCommand = if (item.product().build().number() >= 201000) {
            strings[19] + computedParentFolder + strings[13]
        } else {
            strings[10] + computedParentFolder + strings[22]
        }

        return (strings[27] + suffix + strings[9] + openCommand + strings[17]).trimMargin()
    }

    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> =
        arrayOfNulls<String>(28).also { target ->
            val next = decodeBlock(target, 0, "", '\u001d'.code, 61)
            decodeBlock(target, next, "", '\u0002'.code, 63)
        } as Array<String>

    // Reads length-prefixed chunks from the source and stores each decoded chunk in the table.
    private fun decodeBlock(target: Array<String?>, first: Int, source: String, firstLength: Int, key: Int): Int {
        var index = first
        var chunkLength = firstLength
        // Starting at -1 makes the first increment land on 0; afterwards the same increment skips
        // each chunk's length character.
        var position = -1
        while (true) {
            position++
            target[index++] = decryptString(key, toKeyChars(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= source.length) {
                return index
            }
            chunkLength = source[position].code
        }
    }

    private fun toKeyChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR with 0x2a before decryption.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, buffer: CharArray): String {
        for (i in buffer.indices) {
            // The per-position mask cycles every seven characters and is combined with the block's
            // key.
            val j = key xor (i % 7).let { mod ->
                when (mod) {
                    0 -> 97
                    1 -> 80
                    2 -> 113
                    3 -> 22
                    4 -> 101
                    5 -> 57
                    else -> 42
                }
            }
            buffer[i] = (buffer[i].code xor j).toChar()
        }
        // intern returns the pooled instance, so equal strings share one object.
        return String(buffer).intern()
    }
}
