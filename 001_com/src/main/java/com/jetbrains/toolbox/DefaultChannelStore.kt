/*
 * Keeps one FeedTracker per channel directory. For a detected channel, stateOf returns a new
 * tracker over a fresh History on every call and never caches it. Other channels are loaded once
 * through ChannelStateLoader and shared from a concurrent map. delete removes a file in the
 * channel's directory and drops the cached tracker only when that removal succeeds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.History
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

internal class DefaultChannelStore : ChannelStore {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val table = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 50
            var pos = -1
            var seed = 22
            var secondPart = false
            while (true) {
                pos++
                table[count++] = decode(seed, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (!secondPart) {
                    secondPart = true
                    data = ""
                    length = data.length
                    chunk = 7
                    pos = -1
                    seed = 76
                } else {
                    break
                }
            }
            table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 34
                    1 -> 48
                    2 -> 43
                    3 -> 60
                    4 -> 99
                    5 -> 35
                    else -> 108
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The map is keyed by directory, so channels that share a directory also share one tracker.
     */
    private val states: ConcurrentHashMap<File, FeedTracker> = ConcurrentHashMap()
    override fun stateOf(input: Channel): FeedTracker {
        return if(input.getDetected()) {
            FeedTracker(input.getDir(), History())
        } else {
            // ConcurrentHashMap runs the loader at most once per key even under concurrent calls,
            // so a directory's file is opened once until delete clears its entry.
            return states.computeIfAbsent(input.getDir(), ChannelStateLoader(input.getDir()))
        }
    }
    override fun delete(dest: Channel) {
        // When File.delete returns false, the map entry stays, and later stateOf calls keep
        // returning the previously loaded tracker.
        if(!File(dest.getDir(), strings[1]).delete()) {
            Logger.a("${strings[2]}${dest.getDir()}")
        } else {
            states.remove(dest.getDir())
        }
    }
}
