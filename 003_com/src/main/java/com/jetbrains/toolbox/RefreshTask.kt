/*
 * Reloads entries for key through factories.loadEntries while holding factories.lock, then
 * publishes the result into factories.cache and notifies factories.observer with changeType. For
 * FILE_CHANGED the result is combined with the cached value. For any other type it replaces the
 * cached value, unless it equals what is already cached, in which case it is only logged. A failed
 * load is logged and leaves the cache alone. Instances run as () -> Unit.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class RefreshTask(private val factories: XmlFactories, private val key: String, private val changeType: ChangeType) : () -> Unit {
    override fun invoke() {
        refresh()
    }

    fun refresh() {
        val buffer = InstalledApp.getBuffer()
        val lock = factories.lock
        // Holding the lock makes the compare, the cache update and the notification one step for
        // any other code taking factories.lock. The finally block releases it on every return,
        // including the early ones.
        lock.lock()
        try {
            // Catching Throwable means any failure, errors included, is logged with stringTable[2]
            // and ends the refresh without touching the cache or the observer.
            val result = try {
                factories.loadEntries(key)
            } catch (e: Throwable) {
                W7.i.d(e, stringTable[2])
                return
            }
            // A non-FILE_CHANGED refresh whose result equals the cached value returns here, so the
            // observer is not called. FILE_CHANGED always passes this check.
            if (changeType !== ChangeType.FILE_CHANGED && factories.cache.get() == result) {
                W7.i.b(stringTable[1])
                return
            }
            // For FILE_CHANGED the new result is combined with the current value through plus. For
            // any other type it overwrites the current value.
            factories.cache.set(
                if (changeType === ChangeType.FILE_CHANGED) factories.cache.get() + result else result
            )
            factories.observer.onChange(changeType)
            // This log runs only after the notification, when getBuffer returned null.
            if (buffer == null) {
                W7.i.b(stringTable[1])
            }
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val stringTable: Array<String>
        private fun decodeChars(s: String): CharArray {
            val result = s.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 44).toChar()
            }
            return result
        }

        /**
         * Each char is XORed in place with key xor a value chosen by index mod 7. The result is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = -1
            var k = key
            var j = 0
            while (j < chars.size) {
                i = j % 7
                chars[j] = (chars[j].code xor (k xor (when (i) {
                    0 -> 33
                    1 -> 86
                    2 -> 81
                    3 -> 8
                    4 -> 56
                    5 -> 4
                    else -> 44
                }))).toChar()
                j++
            }
            return String(chars).intern()
        }

        // Decodes the packed source chunk by chunk; each further chunk length is the character before it.
        init {
            val arrayOfString = arrayOf("", "", "")
            val str1 = ""
            val j = str1.length
            var k = 0
            var m = 18
            var n = -1
            while (true) {
                n++
                val str2 = str1.substring(n, n + m)
                // All three entries are decoded with key 35. Each chunk starts after its length
                // character.
                arrayOfString[k++] = decodeString(35, decodeChars(str2))
                n += m
                if (n >= j) break
                m = str1[n].code
            }
            stringTable = arrayOfString
        }
    }
}
