/*
 * Builds a command string that starts an installed product, with a builder chosen by OS family.
 * Each builder resolves the launch target from the descriptor's install data, calls fail when the
 * target is absent, and joins the paths and a timestamp suffix with entries from a string table.
 * The companion decodes that table once at class initialisation, before instance is created,
 * because every builder indexes it.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime

class LaunchCommands private constructor() {
    fun getLaunchCommand(item: ProductDescriptor): String {
        // Appending the current local date-time makes the suffix differ from call to call.
        val suffix = strings[9] + LocalDateTime.now().toString()

        // Windows is tested first, then Linux, then Mac; an OS that matches none goes to fail.
        return when {
            OsFamily.isWindows() -> buildPrimary(item, suffix)
            OsFamily.isLinux() -> buildSecondary(item, suffix)
            OsFamily.isMac() -> buildFallback(item, suffix)
            else -> fail(strings[19])
        }
    }

    /**
     * The binary path goes through joinArguments before it is spliced in, and the whole result is
     * then passed through replaceIndent.
     */
    private fun buildPrimary(item: ProductDescriptor, suffix: String): String {
        val launcher = File(item.installPath)
        val binary = FileCopier.resolveChild(launcher, item.raw.launch().relativePath())

        if (!binary.exists()) {
            fail(strings[11] + item.raw.displayName() + strings[15] + item.directory)
        }

        return (strings[0] + suffix + strings[16] +
                FileContentUtils.instance.joinArguments(listOf(binary.absolutePath)) + strings[24]).replaceIndent()
    }

    /**
     * This uses the same binary lookup as buildPrimary, but the absolute path is inserted as it
     * stands, without joinArguments.
     */
    private fun buildSecondary(item: ProductDescriptor, suffix: String): String {
        val launcher = File(item.installPath)
        val binary = FileCopier.resolveChild(launcher, item.raw.launch().relativePath())

        if (!binary.exists()) {
            fail(strings[11] + item.installPath)
        }

        return strings[3] + suffix + strings[25] + "" +
                binary.absolutePath + strings[8]
    }

    /**
     * The marker path depends on the launch kind. One kind needs an existing directory whose path
     * has a fixed ending and uses the installation located from it. Another kind resolves
     * relativePath against the directory, canonicalises it and requires that it exist. Any other
     * kind goes to fail.
     */
    private fun buildFallback(item: ProductDescriptor, suffix: String): String {
        val cached = ProductDescriptor.cachedInts()
        val launchKind = item.raw.launch().kind()
        val installation = item.directory
        var marker = ""

        if (launchKind == strings[22]) {
            val toolboxInstallation = if (installation.exists() &&
                installation.absolutePath.endsWith(strings[7])
            ) {
                DirectoryLocator.instance.locate(installation)
                    ?: fail(strings[14] + installation)
            } else {
                fail(strings[12] + installation)
            }

            marker = toolboxInstallation.absolutePath
        }

        // For kinds other than strings[22], this block either takes the bundle path or calls fail.
        if (launchKind != strings[22] || cached == null) {
            if (launchKind == strings[26]) {
                val relPath = item.raw.launch().relativePath()
                val bundle = File(installation, relPath).canonicalPath
                marker = bundle

                val bundleDir = File(marker)
                if (!bundleDir.exists()) fail(strings[18] + marker + strings[13])
            } else {
                fail(strings[10] + launchKind)
            }
        }

        // If no branch set a path, marker is still empty and fail is called instead of returning a
        // command with no target.
        if (marker.isEmpty()) fail(strings[4] + installation)

        // Build numbers of 201000 and above take the first template and lower ones the second; for
        // example, 201000 takes the first and 193999 the second.
        return if (item.raw.build().number() >= 201000) {
            strings[23] + suffix + strings[17] + marker + strings[5]
        } else {
            strings[3] + suffix + strings[27] + marker + strings[6]
        }
    }

    companion object {
        @JvmField
        val instance: LaunchCommands
        private val strings: Array<String>

        init {
            strings = decodeStrings()
            instance = LaunchCommands()
        }

        // Unpacks the string table from two segments; every entry after a segment's first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(28)
            val count = decodeSegment(result, 0, "", 30, 55)
            decodeSegment(result, count, "", 3, 71)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeSegment(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, unmask(data.substring(position, position + length)))
                position += length
                if (position >= data.length) return index
                length = data[position].code
            }
        }

        /**
         * Only one-character chunks get this extra XOR; longer chunks are returned unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every seven
         * positions, and intern returns the pooled instance of the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 89
                    2 -> 117
                    3 -> 4
                    4 -> 18
                    5 -> 53
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
