/*
 * Provides path helpers built on a string table decoded at initialization: a platform-dependent
 * base directory, a check that the config and system paths share one parent, and backup and lock
 * files beside an item's disk file.
 */
package com.jetbrains.toolbox

import java.io.File

object PathUtils {
    // Strings are stored as two XOR-encoded blocks of length-prefixed chunks, each block with its own seed
    private val strings: Array<String> = Array(13) { "" }.also { result ->
        var count = 0
        // count is not reset between blocks, so the second block's strings follow the first
        // block's in the 13-slot table.
        for ((packed, seed, firstChunkLength) in arrayOf(Triple("", 4, 2), Triple("", 24, 10))) {
            val length = packed.length
            var chunkLength = firstChunkLength
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(seed, prepareKey(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = packed[offset].code
            }
        }
    }

    /**
     * Computed once; strings[0] is placed between strings[7] and strings[9] only on Windows.
     */
    @JvmStatic
    val baseDirectory: String = StringBuilder()
        .append(strings[7])
        .append(if (PlatformInfo.isWindowsOs()) strings[0] else "")
        .append(strings[9])
        .toString()

    @JvmStatic
    fun useFileSession(file: File, r: VmOptions.() -> Unit) {
        // Whatever the block changes is written back to the same file; if the block throws,
        // nothing is saved.
        val vmOptions = VmOptions.READER.read(file)
        r(vmOptions)
        vmOptions.save(file)
    }

    // Returns the shared parent of the config and system paths when each ends in its expected suffix, else ""
    @JvmStatic
    fun resolveConfigPath(configPath: String?, systemPath: String?): String {
        if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) return ""

        val normalize = PathNormalizer
        val normalizedConfig = normalize(configPath)
        val normalizedSystem = normalize(systemPath)

        // The prefix is the longest shared leading run, so only a config path equal to prefix plus
        // strings[6], paired with a system path equal to prefix plus strings[10], passes.
        val prefix = normalizedConfig.commonPrefixWith(normalizedSystem)
        val expectedConfig = prefix + strings[6]
        val expectedSystem = prefix + strings[10]

        if (normalizedConfig != expectedConfig) return ""
        if (normalizedSystem != expectedSystem) return ""

        // canonicalPath resolves the shared parent against the file system and can throw
        // IOException.
        return File(prefix.trim(*charArrayOf())).canonicalPath
    }

    @JvmStatic
    fun getBackupFile(item: BaseImageItem): File {
        val disk = item.intellijDisk
        // The backup sits in the disk file's own directory and is named after it plus strings[11];
        // the lock file below uses strings[4] instead.
        return FileUtils.resolveFile(disk.parentFile, disk.name + strings[11])
    }

    private fun buildLockFile(item: BaseImageItem): File {
        val disk = item.intellijDisk
        return FileUtils.resolveFile(disk.parentFile, disk.name + strings[4])
    }

    @JvmStatic
    fun getLockFile(item: BaseImageItem): File = buildLockFile(item)

    private fun prepareKey(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1f).toChar()
        }
        return chars
    }

    private fun decodeString(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val xorValue = when (index % 7) {
                0 -> 14
                1 -> 41
                2 -> 10
                3 -> 124
                4 -> 11
                5 -> 79
                else -> 31
            }
            chars[index] = (chars[index].code xor (seed xor xorValue)).toChar()
        }
        return String(chars).intern()
    }
}
