/*
 * Reloads the project list from a RegistryProjectLoader and compares it with the cached list. When
 * the two differ, it stores the new list and emits the update reason on the loader's signal. The
 * whole compare-and-store runs under the loader's projectsLock, so two syncs cannot interleave
 * between reading projectsRef and setting it. Log text comes from a companion table decoded on
 * first use.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import kotlin.concurrent.withLock

class VisualStudioProjectSync(
    private val loader: RegistryProjectLoader,
    private val reason: UpdateReason2
) {
    suspend fun run() {
        // This is fetched before the lock is taken; when it is null, a changed list is still
        // stored and signalled, but nothing is logged.
        val traceInfo: Array<Marker?>? = markers()

        loader.projectsLock.withLock {
            val projects = loader.loadProjects()
            // The comparison uses !=, so a freshly loaded list that is equal to the cached one
            // counts as unchanged and nothing is emitted.
            if (loader.projectsRef.get() != projects) {
                loader.projectsRef.set(projects)
                // runBlocking waits for emit to finish while the lock is still held, so no other
                // sync can store a newer list before the signal for this one has gone out.
                runBlocking {
                    loader.signal.emit(reason)
                }
                if (traceInfo != null) Logger.info(decodedStrings[1])
            } else {
                Logger.info(decodedStrings[1])
            }
        }
    }

    companion object {
        // Each encoded chunk is preceded by its length; the first length is fixed.
        private val decodedStrings: Array<String> = run {
            val encoded = ""
            val result = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = 10
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(106, toCharArrayDecoded(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) break
                chunkLength = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toCharArrayDecoded(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) cs[0] = (cs[0].code xor 0x36).toChar()
            return cs
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val j =
                    key xor when (i % 7) {
                        0 -> 119
                        1 -> 116
                        2 -> 58
                        3 -> 30
                        4 -> 78
                        5 -> 32
                        else -> 54
                    }
                chars[i] = (chars[i].code xor j).toChar()
            }
            return String(chars).intern()
        }
    }
}
