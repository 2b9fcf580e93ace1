/*
 * Builds a platform-specific launch command string for a product descriptor. buildLaunchCommand
 * makes a header from a table string and the current local date-time, then passes it to the
 * Windows, Linux or Mac builder, or raises an error on any other platform. Each builder finds the
 * launcher file, raises an error naming the missing path, and places the path between fixed table
 * strings. The Mac builder picks a resolved directory path or a configured relative path, and then
 * one of two command forms by version code. Twenty-eight strings are decoded from two lists when
 * the object is created.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import kotlin.b.sU
import kotlin.text.StringsKt

object LaunchCommandBuilder {
    private var stringTable: Array<String> = arrayOf()

    // Decodes the string table from two encoded segment lists.
    init {
        // The first list uses key 10 and a starting segment length of 38. The second list uses key
        // 74 and a starting length of 30.
        val table = Array(28) { "" }
        var count = 0
        var encoded = ""
        var encodedLength = ""
            .length
        var segmentLength = 38
        var pos = -1
        outer@ while (true) {
            var key = 10
            pos++
            var segment = encoded.substring(pos, pos + segmentLength)
            var phase = -1
            while (true) {
                val decoded = decodeString(key, decodeChars(segment))
                if (phase == 0) {
                    table[count++] = decoded
                    pos += segmentLength
                    if (pos < encodedLength) {
                        segmentLength = encoded[pos].code
                    } else {
                        break@outer
                    }
                } else {
                    table[count++] = decoded
                    pos += segmentLength
                    if (pos < encodedLength) {
                        segmentLength = encoded[pos].code
                        continue@outer
                    }
                    encoded = ""
                    encodedLength = ""
                        .length
                    segmentLength = 30
                    pos = -1
                }
                key = 74
                pos++
                segment = encoded.substring(pos, pos + segmentLength)
                phase = 0
            }
        }
        stringTable = table
    }

    fun buildLaunchCommand(descriptor: ProductDescriptor): String {
        // The header includes LocalDateTime.now(), so two calls normally produce different
        // commands.
        val header = StringBuilder().append(stringTable[2]).append(LocalDateTime.now().toString()).toString()
        // Windows is checked first, then Linux, then Mac. A platform that is none of these reaches
        // throwAll with entry 8.
        return if (PlatformInfo.instance.isWindows) {
            buildFromFile(descriptor, header)
        } else if (PlatformInfo.instance.isLinux) {
            buildFromPath(descriptor, header)
        } else {
            if (PlatformInfo.instance.isMac) {
                return buildFromSource(descriptor, header)
            }
            ExceptionThrower.throwAll(stringTable[8])
        }
    }

    private fun buildFromFile(descriptor: ProductDescriptor, header: String): String {
        // The launcher is descriptor.path joined with the configured relative path. A missing file
        // raises an error that names the handle id and the descriptor directory.
        val file = FileUtils.resolveFile(File(descriptor.path), descriptor.handle.config.relativePath)
        if (!file.exists()) {
            ExceptionThrower.throwAll(StringBuilder().append(stringTable[0]).append(descriptor.handle.id).append(stringTable[7]).append(descriptor.directory).toString())
        }
        // The absolute path passes through sU.a and then ArgumentEncoder.getXorChars before it is
        // placed between entries 22 and 21. The whole string then passes through StringsKt.a.
        return StringsKt.a(StringBuilder().append(stringTable[26]).append(header).append(stringTable[22]).append(ArgumentEncoder.instance.getXorChars(sU.a(file.absolutePath)))
            .append(stringTable[21]).toString(), null, 1, null)
    }

    private fun buildFromPath(descriptor: ProductDescriptor, header: String): String {
        // The file is resolved the same way as on Windows, but the error names only
        // descriptor.path.
        val file = FileUtils.resolveFile(File(descriptor.path), descriptor.handle.config.relativePath)
        if (!file.exists()) {
            ExceptionThrower.throwAll(StringBuilder().append(stringTable[10]).append(descriptor.path).toString())
        }
        // The absolute path is inserted as it is, between entries 13 and 15. The empty append adds
        // nothing.
        val string = StringBuilder().append(stringTable[11]).append(header).append(stringTable[13]).append("").append(file.absolutePath).append(stringTable[15]).toString()
        return string
    }

    private fun buildFromSource(descriptor: ProductDescriptor, header: String): String {
        // Only whether state is null matters below.
        val state = ProductDescriptor.state()
        val type = descriptor.handle.config.type
        val directory = descriptor.directory
        // A directory path is resolved only when the config type equals entry 23. The directory
        // must exist and pass the StringsKt.b check against entry 17, and a null result from
        // SymlinkResolver also raises an error.
        val resolvedPath: String? = if (type == stringTable[23]) {
            if (!directory.exists() || !StringsKt.b(directory.absolutePath, stringTable[17], false, 2, null)) {
                ExceptionThrower.throwAll(StringBuilder().append(stringTable[10]).append(directory).toString())
            }
            val resolved = SymlinkResolver.resolve(directory)
                ?: ExceptionThrower.throwAll(StringBuilder().append(stringTable[16]).append(directory).toString())
            resolved.absolutePath
        } else {
            null
        }
        // Without a resolved directory path, the launcher is looked up by its configured relative path.
        val launcherPath: String = if (resolvedPath != null && state != null) {
            resolvedPath
        } else {
            // On this route the type must equal entry 3, or an error naming the type is raised.
            if (type != stringTable[3]) {
                ExceptionThrower.throwAll(StringBuilder().append(stringTable[6]).append(type).toString())
            }
            val relativePath = descriptor.handle.config.relativePath
            // canonicalPath normalises the relative path against the directory before the
            // existence check.
            val canonicalPath = File(directory, relativePath).canonicalPath
            if (!File(canonicalPath).exists()) {
                ExceptionThrower.throwAll(StringBuilder().append(stringTable[14]).append(canonicalPath).append(stringTable[1]).toString())
            }
            canonicalPath
        }
        // An empty launcher path is rejected with an error naming the directory.
        if (launcherPath.isEmpty()) {
            ExceptionThrower.throwAll(StringBuilder().append(stringTable[5]).append(directory).toString())
        }
        // A code of 201000 or higher places the path between entries 24 and 12, while 200999 uses
        // entries 19 and 4. Both forms start with entry 20 and the header.
        val command = if (descriptor.handle.versionInfo.code >= 201000) {
            StringBuilder().append(stringTable[20]).append(header).append(stringTable[24]).append(launcherPath).append(stringTable[12]).toString()
        } else {
            StringBuilder().append(stringTable[20]).append(header).append(stringTable[19]).append(launcherPath).append(stringTable[4]).toString()
        }
        return command
    }

    private fun decodeChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-char input is altered, with 0x67.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    /**
     * For example, with key 10 at index 3, the mask is 76 and each such char is XORed with 70.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 114
                1 -> 94
                2 -> 22
                3 -> 76
                4 -> 81
                5 -> 114
                else -> 103
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
