package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ArchiveType
import java.io.File
import java.time.LocalDateTime
import kotlin.b.pM

object ShellLauncher {

    // Encoded string table: each literal holds length-prefixed chunks decoded with its own key
    private val strings: Array<String> = ArrayList<String>(28).also {
        readChunks("", 15, 93, it)
        readChunks("", 12, 48, it)
    }.toTypedArray()

    /**
     * Builds the launch command for the current OS.
     */
    fun buildCommand(item: InstalledItem): String {
        val timestamp = "${strings[3]}${LocalDateTime.now()}"

        val command = when {
            OsType.isWindows() -> buildWindowsCommand(item, timestamp)
            OsType.isLinux() -> buildLinuxCommand(item, timestamp)
            OsType.isMac() -> buildMacCommand(item, timestamp)
            else -> throwWithCause(strings[6])
        }

        return command
    }

    /**
     * Builds command for windows OS
     */
    private fun buildWindowsCommand(item: InstalledItem, withLove: String): String {
        val mainFile = File(item.key).resolveFile(item.details.getArchive().fileName)

        if (!mainFile.exists()) {
            throwWithCause("${strings[23]}${item.details.name}${strings[2]}${item.installDir}")
        }

        return """${strings[15]}$withLove${strings[27]}${FileBytesReader.readBytes(pM.a(mainFile.absolutePath))}${strings[0]}""".trimMargin()
    }

    /**
     * Builds command for Linux
     */
    private fun buildLinuxCommand(item: InstalledItem, withLove: String): String {
        val mainFile = File(item.key).resolveFile(item.details.getArchive().fileName)

        if (!mainFile.exists()) {
            throwWithCause("${strings[1]}${item.key}")
        }
        return "${strings[26]}$withLove${strings[20]}${mainFile.absolutePath}${strings[19]}"
    }

    /**
     * Builds the command for MACOS platform specifically.
     */
    private fun buildMacCommand(item: InstalledItem, withLove: String): String {

        val type = item.details.getArchive().type
        val installDir = item.installDir

        val parsedInstallDir = if (type == ArchiveType.Dmg) {
            if (installDir.exists() && installDir.absolutePath.startsWith(strings[7])) {
                val contentDir = BinaryLocator.findInBundle(installDir)
                    ?: throwWithCause("${strings[9]}${installDir}")
                contentDir.absolutePath
            } else {
                throwWithCause("${strings[23]}${installDir}")
            }
        } else  if (type == ArchiveType.Zip) {
            File(item.key).resolveInside(item.details.getArchive().fileName).canonicalPath.also {
                if(!File(it).exists()) {
                    throwWithCause("${strings[16]}$it${strings[8]}")
                }
            }
        } else {
            throwWithCause("${strings[18]}$type")
        }

        if (parsedInstallDir.isEmpty()) throwWithCause("${strings[24]}${installDir}")

        val backendExecutablePart = if (item.details.versionInfo.buildNumber >= 201000) {
            "${strings[11]}$parsedInstallDir${strings[22]}"
        } else {
            "${strings[17]}${parsedInstallDir}${strings[13]}"
        }

        return """${strings[14]}$withLove${strings[4]}${backendExecutablePart}${strings[25]}""".trimMargin()
    }

    private fun readChunks(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var chunkLength = firstLength
        var index = 0
        while (true) {
            out.add(decode(key, toChars(data.substring(index, index + chunkLength))))
            index += chunkLength
            if (index >= data.length) return
            chunkLength = data[index].code
            index++
        }
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x65).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 92
                1 -> 118
                2 -> 62
                3 -> 75
                4 -> 23
                5 -> 86
                else -> 101
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
