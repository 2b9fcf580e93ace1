/*
 * Reloads the store's entries under the store's lock. When they differ from the cached list, it
 * replaces the cache and runs ToolsStoreLauncher for the project item, blocking the calling thread
 * until the launcher completes. When the list is unchanged, only a message is logged. The lock is
 * held across the whole launcher run and released in finally, so an exception from loading or
 * launching still unlocks it.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.b.VX

internal class SyncProjectListCoroutine(
    private val store: LocalToolsStore,
    private val projectItem: ProjectItem
) {

    fun run() {
        val token = Environment.token()
        val lock = LocalToolsStore.lockOf(store)
        lock.lock()
        try {
            val list = LocalToolsStore.loadEntries(store)
            // The comparison uses equals rather than identity, so whether a fresh load counts as
            // changed depends on how the list type defines equality.
            if (store.entriesRef().get() != list) {
                // The cached list is replaced before the launcher starts.
                store.entriesRef().set(list)
                // runBlocking lets this non-suspending method run the suspending launcher, but it
                // holds both the thread and the lock until the launcher returns.
                runBlocking {
                    ToolsStoreLauncher(store, projectItem).run()
                }
                if (token == null) {
                    VX.j.b(STRINGS[0])
                }
            } else {
                VX.j.b(STRINGS[0])
            }
        } finally {
            lock.unlock()
        }
    }

    private companion object {
        // Packed string table, unpacked once when the class loads.
        private val STRINGS: Array<String> = unpackStrings()

        // Each chunk is preceded by a char holding its length; the first length is fixed.
        private fun unpackStrings(): Array<String> {
            val table = Array(3) { "" }
            val packed = ""
            var next = 0
            // The first chunk length is the code of '$', which is 36.
            var length = '$'.code
            var pos = -1
            while (true) {
                pos++
                table[next++] = decode(78, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                length = packed[pos].code
            }
            return table
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 27
                    2 -> 50
                    3 -> 54
                    4 -> 46
                    5 -> 45
                    else -> 36
                }
                // With key 78, index 0 takes mask 36, so its char is xored with 106.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
