/*
 * Walks a list of project states and checks each state's version against the timestamps map. When
 * the recorded time is earlier than the state's createdAt, it records an event in the store under
 * that version, with a decoded label and false. The isRelease result is read once before the loop
 * and decides whether the walk goes past the first item.
 */
package com.jetbrains.toolbox

import java.time.Instant
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ExpiredEntryRemover(private val items: List<ProjectState>, private val timestamps: Map<String, Instant>) : Lambda<Unit>(1), Function1<SettingsStore, Unit> {
    override operator fun invoke(store: SettingsStore) {
        removeExpired(store)
    }

    fun removeExpired(store: SettingsStore) {
        val audioKeys = InstalledTool.isRelease()
        val state = items
        for (element in state) {
            val version = element.version
            if (timestamps.containsKey(version)) {
                // The key was just found, so the MAX fallback applies only to a null value. With
                // MAX, compareTo is never negative, so nothing is recorded.
                val timestamp = timestamps[version] ?: Instant.MAX
                // Records only when the stored time is strictly earlier. A timestamp of 10:00
                // against a createdAt of 11:00 compares negative and records; equal times do not.
                if (timestamp.compareTo(element.createdAt) < 0) {
                    store.recordEvent(version, strings[1], false)
                }
            }
            // Checked after the current item is handled, so when isRelease returned true only the
            // first item is examined.
            if (audioKeys) {
                break
            }
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the encoded string table chunk by chunk.
            val bucket = arrayOfNulls<String>(2)
            var overflow = 0
            val raw = ""
            var worker = 2
            var terminator = -1
            // Chunks are read back to back, and the first has the initial length of 2. Terminator
            // starts at -1 and steps to 0, the chunk [0,2) is decoded, and terminator lands on 2.
            // The character there gives the next chunk's length, and the next pass skips past it.
            while (true) {
                terminator++
                bucket[overflow++] = decodeString(116, toXorChars(raw.substring(terminator, terminator + worker)))
                terminator += worker
                if (terminator >= raw.length) {
                    break
                }
                worker = raw[terminator].code
            }
            strings = bucket as Array<String>
        }

        @JvmStatic
        private fun `toXorChars`(message: String): CharArray {
            val result = message.toCharArray()
            if (result.size < 2) {
                // Only input shorter than two characters gets this extra xor with 57 on its first
                // character.
                result[0] = result[0].code.xor(57).toChar()
            }
            return result
        }

        @JvmStatic
        private fun decodeString(seed: Int, chars: CharArray): String {
            // For example, index 8 gives 8 mod 7 = 1, so key 39, and with seed 116 the mask is 116
            // xor 39 = 83.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 55
                    1 -> 39
                    2 -> 12
                    3 -> 95
                    4 -> 122
                    5 -> 3
                    else -> 57
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
