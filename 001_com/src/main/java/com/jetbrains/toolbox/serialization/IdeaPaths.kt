/*
 * Holds four path strings, each defaulting to empty, with value equality, hashing and a text form
 * over all four. IdeaPathsSerializer.deserialize gathers the elements it read into nullable locals
 * plus a bitmask and passes them to the secondary constructor. That constructor keeps a value only
 * when its bit is set and AppDescriptor.getKey() is non-null. In the other direction, write emits
 * each field under index 0 to 3 in declaration order. The companion's strings array is filled at
 * class initialisation from decryptString over prepareKey, and toString interleaves its entries
 * with the field values.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.vM

/**
 * Declaration order fixes element indices 0 to 3, and write, the descriptor in IdeaPathsSerializer
 * and the seen1 bits all rely on it, so reordering one side alone mismatches the others.
 */
@Gq
class IdeaPaths(
    @Gp("idea.system.path")
    val systemPath: String = "",
    @Gp("idea.config.path")
    val configPath: String = "",
    @Gp("idea.log.path")
    val logPath: String = "",
    @Gp("idea.plugins.path")
    val pluginsPath: String = ""
) {
    companion object {
        // Text fragments are stored encrypted and decoded once at class initialisation.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Chunks are decoded one at a time into an 11-slot array; once the first text is used
            // up, the loop switches to a second text with its own key and starting chunk length.
            val decoded = arrayOfNulls<String>(11)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 10
            var position = -1
            var cryptKey = 98
            var secondPart = false
            while (true) {
                position++
                decoded[count++] = decryptString(cryptKey, prepareKey(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // The code of the character right after a chunk gives the length of the next
                    // chunk.
                    chunkLength = encoded[position].code
                } else if (!secondPart) {
                    encoded = ""
                    length = "".length
                    chunkLength = 7
                    position = -1
                    cryptKey = 109
                    secondPart = true
                } else {
                    break
                }
            }
            // The cast relies on the loop having filled all 11 slots.
            decoded as Array<String>
        }

        @vM
        fun write(self: IdeaPaths, output: Hb, serialDesc: GB) {
            if (self.systemPath.let { it != "" } || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.systemPath)
            }
            if (self.configPath.let { it != "" } || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.configPath)
            }
            if (self.logPath.let { it != "" } || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.logPath)
            }
            if (self.pluginsPath.let { it != "" } || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, self.pluginsPath)
            }
        }
        /**
         * Only a one-char chunk has its char XORed with 0x6f; longer chunks pass through
         * unchanged.
         */
        private fun prepareKey(encryptedText: String): CharArray {
            val key = encryptedText.toCharArray()
            if (key.size < 2) key[0] = (key[0].code xor 0x6f).toChar()
            return key
        }
        /**
         * Each char is XORed with cryptKey xor a mask chosen by index mod 7, so the masks repeat
         * every seven chars; for example, index 9 uses the index-2 mask 22, and with cryptKey 98
         * the char is XORed with 116. The result is interned.
         */
        private fun decryptString(cryptKey: Int, chars: CharArray): String {
            var mask = 0
            for (index in chars.indices) {
                val i = chars[index].code
                when (index % 7) {
                    0 -> mask = 81
                    1 -> mask = 14
                    2 -> mask = 22
                    3 -> mask = 125
                    4 -> mask = 22
                    5 -> mask = 32
                    else -> mask = 111
                }
                val key = cryptKey
                chars[index] = (i xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Bit n of seen1 marks element n as read; for example, seen1 = 0b0101 keeps systemPath and
     * logPath and leaves the other two empty. A field also becomes empty when its value is null or
     * AppDescriptor.getKey() returns null. The marker argument is never read.
     */
    constructor(
        seen1: Int,
        @Gp("idea.system.path")
        systemPath: String?,
        @Gp("idea.config.path")
        configPath: String?,
        @Gp("idea.log.path")
        logPath: String?,
        @Gp("idea.plugins.path")
        pluginsPath: String?,
        serializationConstructorMarker: Ij?,
    ): this(
        systemPath = if (seen1 and 0b1 != 0 && AppDescriptor.getKey() != null) systemPath ?: "" else "",
        configPath = if (seen1 and 0b10 != 0 && AppDescriptor.getKey() != null) configPath ?: "" else "",
        logPath = if (seen1 and 0b100 != 0 && AppDescriptor.getKey() != null) logPath ?: "" else "",
        pluginsPath = if (seen1 and 0b1000 != 0 && AppDescriptor.getKey() != null) pluginsPath ?: "" else "",
    )

    override fun toString(): String = buildString {
        // Entries 3, 8, 9 and 0 of strings precede the four fields in declaration order.
        append(strings[3])
        append(systemPath)
        append(strings[8])
        append(configPath)
        append(strings[9])
        append(logPath)
        append(strings[0])
        append(pluginsPath)
        append("")
    }
    /**
     * The four field hashes are combined with multiplier 31 in the same order equals compares the
     * fields, so equal objects hash alike.
     */
    override fun hashCode(): Int = ((systemPath.hashCode() * 31 +
            configPath.hashCode()) * 31 +
            logPath.hashCode()) * 31 +
            pluginsPath.hashCode()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdeaPaths) return false
        return systemPath == other.systemPath &&
                configPath == other.configPath &&
                logPath == other.logPath &&
                pluginsPath == other.pluginsPath
    }
}
