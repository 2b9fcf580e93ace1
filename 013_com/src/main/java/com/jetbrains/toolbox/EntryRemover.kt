/*
 * Callback that, while holding the cache's lock, removes one key from the cache's uploads and then
 * passes the cache's runner to ActionRunner.runAction. invoke ignores its Unit argument and only
 * delegates to removeEntry. The removal always happens before runAction is called, and both steps
 * run inside the same lock. The companion's paramName is decoded once, when the class is
 * initialised, and neither method reads it.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

/**
 * Removes [key] from the cache's uploads and runs the cache's runner, holding the cache's lock.
 */
private class EntryRemover(
    private val entryCache: EntryCache,
    private val key: String,
    private val holder: DownloadTask
) : Function1<Unit, Unit> {

    companion object {
        private val paramName = decodeString(
            34,
            xorKeyChars("")
        )

        private fun xorKeyChars(keyChars: String): CharArray {
            val chars = keyChars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 125).toChar()
            }
            return chars
        }

        /**
         * Rewrites the array in place. Each char is XORed with decodeFactor XOR a key chosen by
         * index % 7, so index 9 uses the key for 2. The array is interned as a String once every
         * index has been rewritten.
         */
        private fun decodeString(decodeFactor: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) return String(chars).intern()
                var char = chars[index]
                val key = when (index % 7) {
                    0 -> 125
                    1 -> 86
                    2 -> 57
                    3 -> 6
                    4 -> 86
                    5 -> 36
                    else -> 125
                }
                var xorChar = decodeFactor xor key
                var decodedChar = char.code xor xorChar
                val s34Chars = decodedChar.toChar()
                chars[index++] = s34Chars
            }
        }
    }

    override fun invoke(p1: Unit) {
        removeEntry(p1)
    }

    fun removeEntry(unit: Unit) {
        // Other code that takes the same lock cannot run between the removal and the runner call.
        entryCache.lock.withLock {
            entryCache.uploads.remove(key)
            ActionRunner.runAction(entryCache.runner)
        }
    }
}
