/*
 * Helpers for vmoptions-style config files: a read, modify and save wrapper, sibling backup and
 * temp files named by appending suffixes from a string table, and a check that a config path and a
 * system path sit under one shared parent. The init block fills the 13-entry table from two packed
 * sections that use different keys. It then builds basePath from entries 6 and 11, with entry 7
 * inserted between them only on Windows. Every method reads that table, so all of them rely on
 * init having finished first.
 */
package com.jetbrains.toolbox

import java.io.File

object VmOptionsFiles {
    val basePath: String
    private val strings: Array<String>

    /**
     * The file is read, handed to action to change, then written back to the same file; if action
     * throws, save is never reached.
     */
    fun withVmOptions(file: File, action: (ConfigFile) -> Unit) {
        val configFile: ConfigFile = ConfigFile.read(file)
        action.invoke(configFile)
        configFile.save(file)
    }

    fun resolveCanonicalPath(configPath: String?, systemPath: String?): String {
        // A null or blank path on either side gives "" rather than an exception.
        if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""
        val vmOptPath = PathNormalizer(configPath)
        val systemFilePath = PathNormalizer(systemPath)
        val commonAncestor = vmOptPath.commonPrefixWith(systemFilePath)
        // Both paths must be exactly the shared part plus their own expected suffix (entries 4 and
        // 9); any other shape gives "".
        if (vmOptPath != commonAncestor + strings[4] || systemFilePath != commonAncestor + strings[9]) return ""
        // canonicalPath resolves the shared parent against the file system and can throw
        // IOException.
        return File(commonAncestor.trimEnd(*charArrayOf())).canonicalPath
    }

    fun getBackupFile(item: FileLocation): File {
        val file = item.file
        // The backup sits next to the item's file, and its name is the original name with entry 3
        // appended.
        return FileUtils.resolveChild(file.parentFile, file.name + strings[3])
    }

    private fun getTempFile(w: FileLocation): File {
        val file = w.file
        return FileUtils.resolveChild(file.parentFile, file.name + strings[12])
    }

    /**
     * Public route to the private temp-file helper, whose suffix is entry 12.
     */
    fun getTempFileOf(w: FileLocation): File {
        return getTempFile(w)
    }

    // Decodes the string table, then builds the base path from it
    init {
        // Both loops below fill these slots in order through the shared count, so the number of
        // chunks in the first section decides where the second section's entries begin.
        val decoded = arrayOfNulls<String>(13)
        var count = 0
        var data = ""
        var chunkLength = 25
        var offset = -1
        while (true) {
            offset++
            decoded[count++] = decode(78, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= data.length) break
            chunkLength = data[offset].code
        }
        data = ""
        chunkLength = 11
        offset = -1
        while (true) {
            offset++
            decoded[count++] = decode(123, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= data.length) break
            chunkLength = data[offset].code
        }
        strings = decoded as Array<String>
        // Built only after strings is assigned, because it reads entries 6, 7 and 11.
        basePath = strings[6] + when {
            OperatingSystem.current.isWindows() -> strings[7]
            else -> ""
        } + strings[11]
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks are XORed with 0x57 before decode runs.
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 113
                1 -> 115
                2 -> 46
                3 -> 42
                4 -> 82
                5 -> 97
                else -> 87
            }
            // With key 78, the character at index 0 is XORed with 78 xor 113 = 63.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
