/*
 * Builds an AppItem for a launch file from a key, an optional launch path, an optional auth token
 * and a config id. It also reads the token and the path back from an item's record. createConfig
 * assembles a sources object and a config object keyed by stringTable entries. Some fields depend
 * on whether launchPath is empty and whether authToken is null. The config goes to
 * AppItem.factory.createWithSources, with the launch file's parent as the install path. The
 * companion's table is filled once on first access, by the same chunk walk as LaunchCommandBuilder
 * but with its own masks.
 */
package com.jetbrains.toolbox

import java.io.File

class LaunchConfigFactory private constructor() {

    companion object {

        // Decodes the obfuscated string table: each segment is a run of length-prefixed chunks with its own key
        private val stringTable: Array<String> = run {
            val table = arrayOfNulls<String>(38)
            var count = 0
            // The chunks of both segments together must fit the 38 slots.
            for ((data, firstLength, key) in listOf(Triple("", 4, 99), Triple("", 2, 75))) {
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

        private fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks are XORed with 0x74 here, before decodeChars runs.
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 35
                    2 -> 119
                    3 -> 103
                    4 -> 24
                    5 -> 95
                    else -> 116
                }
                // Each char is XORed with key xor mask. For key 99 at index 0 the mask is 114, so
                // the char is XORed with 17.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun createConfig(
        launchFile: File,
        importedKey: String,
        launchPath: String,
        authToken: String?,
        configId: String
    ): AppItem {
        val sources = objectOf(
            stringTable[35] to stringTable[0],
            stringTable[15] to stringTable[27]
        )
        // The paths entry is added to sources only when a launch path is given.
        if (launchPath.isNotEmpty()) {
            val paths = arrayOfElements(
                toElement(stringTable[24]),
                toElement(launchPath)
            )
            sources.a(stringTable[11], paths)
        }
        val config = objectOf(
            stringTable[34] to importedKey,
            stringTable[30] to importedKey,
            stringTable[8] to importedKey.prefixed(),
            stringTable[6] to configId,
            stringTable[10] to stringTable[19],
            stringTable[4] to sources,
            stringTable[22] to launchFile.checksumOf(),
            StringTable.second to launchPath
        )
        // An empty launchPath gives an empty fragment. That choice decides which of the two fields
        // below is written.
        val launchFragment = if (launchPath.isEmpty()) "" else stringTable[36] + launchPath + stringTable[3]
        config.a(stringTable[16], configId + launchFragment)
        if (launchFragment.isEmpty()) {
            config.a(stringTable[1], stringTable[31] + configId)
        } else {
            config.a(
                stringTable[13],
                stringTable[28] + configId.replace(
                    stringTable[2],
                    stringTable[12]
                ) + launchFragment
            )
        }
        config.a(stringTable[17], stringTable[26])
        // The same sources object is attached a second time, under a different entry and via c.
        config.c(stringTable[32], sources)
        // The checksum is computed again rather than reused from the config built above.
        config.a(stringTable[5], launchFile.checksumOf())

        // The token field is written only when a token was given.
        if (authToken != null) {
            config.a(StringTable.first, authToken)
        }

        // With a token, the display name is the token followed by launchPath. Without one, it is
        // launchPath or, if that is empty, a fixed fallback.
        return AppItem.factory.createWithSources(
            appJson = config,
            installPath = launchFile.parent,
            displayName = launchPath.prependOptional(authToken),
            icon = null
        )
    }

    /**
     * The safe call yields null when the record lookup returns null.
     */
    fun extractAuthToken(app: AppItem): String? {
        return app.getRecord()
            .a(StringTable.first)
            ?.getString()
    }

    /**
     * This reads the entry that createConfig filled with launchPath, passing a default to
     * readString.
     */
    fun extractKey(app: AppItem): String {
        return app.getRecord().a(StringTable.second).readString("")
    }

    /**
     * Both helpers use StringTable.third, so any result of prefixed() satisfies
     * startsWithPrefix().
     */
    fun String.startsWithPrefix(): Boolean = this.startsWith(StringTable.third)
    fun String.prefixed(): String = StringTable.third + this
    /**
     * A non-null prefix always wins, even on an empty receiver. For example,
     * "a".prependOptional(null) returns "a".
     */
    fun String.prependOptional(prefix: String?): String {
        return if (prefix != null) {
            prefix + this
        } else if (this.isEmpty()) {
            stringTable[20]
        } else {
            this
        }
    }
}
