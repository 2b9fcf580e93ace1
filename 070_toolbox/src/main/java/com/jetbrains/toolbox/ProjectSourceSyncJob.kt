/*
 * Refreshes a shared source value held by a SourceMapKindEnum and announces the change. run takes
 * the kind's lock and asks the kind for fresh values by provider name. It then skips, merges or
 * replaces the value in sourceRef, and only after writing emits changeType through the kind's
 * message emitter before the lock is released.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

// Helper class that synchronizes project source cache
internal class ProjectSourceSyncJob(
    val mapKind: SourceMapKindEnum,
    private val sourceProviderCallName: String,
    val changeType: SourceChangeType,
) {
    private companion object {
        private val XOR_KEYS = intArrayOf(13, 110, 17, 29, 127, 122, 113)
        private val strings = decodeStrings()

        // Strings are stored as length-prefixed, XOR-encrypted segments
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(5)
            decodeSegment("", 18, 4, result)
            decodeSegment("", 10, 67, result)
            return result.toTypedArray()
        }

        /**
         * The first piece has firstLength chars; each later piece is preceded by one char whose
         * code gives its length, and all pieces use the same key.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                out.add(decrypt(key, data.substring(position, position + length).toCharArray()))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }

        /**
         * Each char is XORed with key mixed with XOR_KEYS[index % 7], so index 9 uses XOR_KEYS[2].
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor XOR_KEYS[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun run() {
        val verboseLogging = ViewChange.verboseLogging()
        mapKind.lock.withLock {
            // Any provider failure is logged and ends the run with sourceRef untouched and nothing
            // emitted.
            val freshValues = try {
                mapKind.source(sourceProviderCallName)
            } catch (t: Throwable) {
                Logger.error(t, strings[4])
                return@withLock
            }

            // Decide what to write to source value
            val toWrite = if (changeType != SourceChangeType.FILE_CHANGED && mapKind.sourceRef.get() == freshValues) {
                Logger.info(strings[1])

                // Values didn't change
                return@withLock
            } else if (changeType == SourceChangeType.FILE_CHANGED) {
                // FILE_CHANGED adds the fresh values onto the current ones, while other change
                // types replace them.
                mapKind.sourceRef.get() + freshValues
            } else {
                freshValues
            }

            // Update source with new values
            mapKind.sourceRef.set(toWrite)

            // Notify about source change
            runBlocking {
                // The emit completes while the lock is held, so listeners see this value before
                // another sync can replace it.
                ProjectSourceNotifyJob(
                    sourceKind = this@ProjectSourceSyncJob,
                ).run()
            }

            // verboseLogging was read before locking.
            if (verboseLogging != null) {
                Logger.info(strings[1])
            }
        }
    }
}
