/*
 * Defines the base contract for item handlers: lifecycle callbacks that take ChannelInfo2 records,
 * plus config hooks over InstallTask, ConfigSection and ConfigEntry. Every callback and hook has a
 * default body that either does nothing or returns its input, so subclasses override only the
 * stages they need. The companion object builds a private string table once, when the class is
 * loaded, by XOR-transforming a sequence of chunks.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractItemHandler {
    abstract val name: String

    // ---- Lifecycle callbacks ----
    // Default implementations are no-ops; override only what your handler needs.

    open fun onPrepare(info: ChannelInfo2) {}

    /**
     * Receives both the prepared record and its target, so an override can relate the two.
     */
    open fun onTransfer(prepared: ChannelInfo2, target: ChannelInfo2) {}

    open fun onRemove(info: ChannelInfo2) {}

    open fun onCancel(info: ChannelInfo2) {}

    open fun onUpdate(info: ChannelInfo2) {}

    open fun onFinish(info: ChannelInfo2) {}

    /**
     * Takes a directory rather than a ChannelInfo2, so it can run when only the install path is
     * known.
     */
    open fun onCleanup(installDirPath: File) {}

    // ---- Config target hooks ----

    /** Returns the given section unchanged unless a handler overrides it. */
    open fun prepareTarget(target: InstallTask, snapshot: ChannelInfo2, phase: ConfigSection, entries: File): ConfigSection = phase

    /** Returns the given entry unchanged unless a handler overrides it. */
    open fun applyTarget(target: InstallTask, snapshot: ChannelInfo2, phase: ConfigSection, state: ConfigEntry, entries: File): ConfigEntry = state

    /**
     * By default verification does nothing, so every target passes.
     */
    open fun verifyTarget(target: InstallTask, snapshot: ChannelInfo2, phase: ConfigSection, entries: File) {}

    /**
     * By default revert leaves the entry and files untouched.
     */
    open fun revertTarget(target: InstallTask, snapshot: ChannelInfo2, phase: ConfigSection, state: ConfigEntry, entries: File) {}

    companion object {
        // Encoded string table, decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads chunks in order. The length of each next chunk is the char code of the character
         * right after the previous chunk. When the first block runs out, a second block is read
         * with its own starting length and key, and then the loop stops. Each chunk fills the next
         * slot, so the chunk count must match the array size.
         */
        private fun decodeStrings(): Array<String> {
            val arrayOfString: Array<String?> = arrayOfNulls<String>(12)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 8
            var index = -1
            var key = 85
            var lastPart = false
            while (true) {
                // Index starts at -1 so the first increment lands on 0. On later passes the
                // increment skips the length character.
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                arrayOfString[count++] = decode(key, toXorChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastPart) break
                // Second encoded block, decoded with its own key
                encoded = ""
                length = encoded.length
                chunkLength = 4
                index = -1
                key = 52
                lastPart = true
            }
            // This unchecked cast is only valid if every one of the twelve slots was filled.
            @Suppress("UNCHECKED_CAST")
            return arrayOfString as Array<String>
        }

        // A single-character chunk is additionally masked before decoding.
        private fun toXorChars(str: String): CharArray {
            val arrayOfChar = str.toCharArray()
            if (arrayOfChar.size < 2) {
                // Only one-character chunks get this extra XOR with 30, which is applied before
                // the positional mask in decode.
                arrayOfChar[0] = (arrayOfChar[0].code xor 30).toChar()
            }
            return arrayOfChar
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val char = chars[i]
                // The mask repeats every seven positions. With key 85, position 0 and position 7
                // both use 85 xor 61 = 104.
                val b0: Int = when (i % 7) {
                    0 -> 61
                    1 -> 21
                    2 -> 55
                    3 -> 96
                    4 -> 63
                    5 -> 5
                    else -> 30
                }
                chars[i] = (char.code xor (key xor b0)).toChar()
            }
            // intern returns the pooled instance, so equal results share one String object.
            return String(chars).intern()
        }
    }
}
