/*
 * Turns an installed AppItem into the text of a launch script for the running OS. It picks one of
 * three builders by the Settings2 flags. Each builder checks that the file it will point at
 * exists, calling localAppError with a message if not. It then joins fixed stringTable fragments
 * around a timestamp and the resolved path. The table is filled once, when the object is first
 * used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import kotlin.b.sU

object LaunchCommandBuilder {

    // Decodes the obfuscated string table: each segment is a run of length-prefixed chunks with its own key
    private val stringTable: Array<String> = run {
        val table = arrayOfNulls<String>(28)
        var count = 0
        // Chunk walk: the triple gives the first chunk's length. After each chunk, the char at the
        // next position holds the next chunk's length as its code. The position is then stepped
        // past that char before slicing. For firstLength 3, the walk slices [0,3) and reads the
        // length from data[3]. It slices the next chunk from index 4. All chunks of both segments
        // must fit the 28 slots.
        for ((data, firstLength, key) in listOf(Triple("", 3, 76), Triple("", 12, 125))) {
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[count++] = decodeChars(key, prepareChars(data.substring(position, position + length)))
                position += length
                if (position >= data.length) break
                length = data[position].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Builds the script that Toolbox will execute to launch the app on the current OS.
     *
     * @param app The installed app.
     * @return The launch script.
     */
    fun buildLaunchCommand(app: AppItem): String {
        // Built once per call, so the chosen builder receives the same timestamp value.
        val timestamp = stringTable[16] + LocalDateTime.now().toString()
        // Flags are tested in this order, so if several are true the earlier branch wins.
        return when {
            Settings2.isWindows -> buildFileCommand(app, timestamp)
            Settings2.isLinux -> buildPathCommand(app, timestamp)
            Settings2.isMac -> buildScriptCommand(app, timestamp)
            else -> localAppError(stringTable[4])
        }
    }

    private fun buildFileCommand(app: AppItem, timestamp: String): String {
        val executable = File(app.installPath)
            .resolveChild(app.source.launcher.path)
        if (!executable.exists()) {
            localAppError(
                stringTable[17] + app.source.name + stringTable[3] + app.launchFile
            )
        }

        // The path passes through sU.a and WindowsShell.toKeyChars before insertion. trimMargin
        // then strips each line's leading whitespace up to the default '|' margin.
        return (stringTable[18] + timestamp + stringTable[22] +
                WindowsShell.toKeyChars(sU.a(executable.absolutePath)) + stringTable[23]).trimMargin()
    }

    private fun buildPathCommand(app: AppItem, timestamp: String): String {
        val executable = File(app.installPath)
            .resolveChild(app.source.launcher.path)
        if (!executable.exists()) {
            localAppError(stringTable[2] + app.installPath)
        }

        // Unlike the Windows branch, the absolute path is inserted unchanged.
        return stringTable[6] + timestamp + stringTable[24] + executable.absolutePath + stringTable[11]
    }

    private fun buildScriptCommand(app: AppItem, timestamp: String): String {
        val execCommand = app.source.launcher.type
        val mainLaunchFile = app.launchFile
        val mainLaunchFilePath: String

        // The launcher type selects one of two paths. One resolves a linked file from the launch
        // file, which must exist and end with a fixed suffix. The other resolves a jar path
        // relative to the launch file.
        if (execCommand == stringTable[15]) {
            if (!mainLaunchFile.exists() || !mainLaunchFile.absolutePath.endsWith(stringTable[7])) {
                localAppError(stringTable[2] + mainLaunchFile)
            }
            val launchCommand = XmlParsers.resolveLinkedFile(mainLaunchFile) ?: localAppError(
                stringTable[12] + mainLaunchFile
            )
            mainLaunchFilePath = launchCommand.absolutePath
        } else {
            if (execCommand != stringTable[0]) {
                localAppError(stringTable[5] + execCommand)
            }
            val jar = app.source.launcher.path
            // The launch file is used as the parent directory here. canonicalPath resolves
            // relative segments, so the existence check runs on the resolved path.
            val jarPath = File(mainLaunchFile, jar)
            mainLaunchFilePath = jarPath.canonicalPath
            val jarFile = File(mainLaunchFilePath)
            if (!jarFile.exists()) {
                localAppError(stringTable[8] + mainLaunchFilePath + stringTable[13])
            }
        }

        if (mainLaunchFilePath.isEmpty()) {
            localAppError(stringTable[20] + mainLaunchFile)
        }
        // The build number selects one of two templates; a build of exactly 201000 takes the
        // first.
        return if (app.source.build.number >= 201000) {
            stringTable[14] + timestamp + stringTable[26] + mainLaunchFilePath + stringTable[10]
        } else {
            stringTable[6] + timestamp + stringTable[1] + mainLaunchFilePath + stringTable[9]
        }
    }

    /**
     * Only single-character chunks get an extra XOR with 0x62; longer chunks are returned as they
     * are.
     */
    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x62).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor mask, the mask cycling through seven values by index % 7. At
     * index 8 the mask is 53, and with key 76 the char is XORed with 121. intern makes equal
     * results share one instance.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 52
                1 -> 53
                2 -> 39
                3 -> 19
                4 -> 56
                5 -> 41
                else -> 98
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
