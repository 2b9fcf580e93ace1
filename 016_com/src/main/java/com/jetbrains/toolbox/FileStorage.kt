/*
 * Persists a config per ChannelLocation as a file with a fixed name under the location's canonical
 * path. load returns null instead of throwing. store skips read-only locations and compares the
 * compact serialization with what is already there. Only on a change does it write, log and
 * publish the location on an event bus, which callers subscribe to through getEntries.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.io.File

import kotlin.h.vg

import org.tinylog.a.W8

class FileStorage : Storage() {
    /**
     * Any Throwable is caught and turned into null, which loadInto treats as nothing to update.
     */
    override fun load(identifier: ChannelLocation) = try {
         JsonFileStore.instance.readJson(identifier.fileFor())
    } catch (ex: Throwable) {
        W8.i.c("${STRINGS[2]}${STRINGS[11]}${ex.message}")
        null
    }

    override fun store(identifier: ChannelLocation, updated: fR) {
        // Read-only locations return before the file is touched.
        if (identifier.isReadOnly) {
            W8.i.d(STRINGS[4])
            return
        }
        val location = identifier.fileFor()
        // When no file exists, existing is a fixed string, so the comparison below still runs.
        val existing = if (location.exists()) vg.a(location) else STRINGS[9]
        val update = JsonSerializer.instance.writeCompact(updated)
        // Equal text means no write, no log and no publish, so repeated stores of unchanged data
        // don't notify subscribers.
        if (existing != update) {
            try {
                vg.a(location, update)
                W8.i.b("${STRINGS[12]}${location.canonicalPath}")
                W8.i.b("${STRINGS[6]}$existing${STRINGS[8]}$update${STRINGS[7]}")
                // Publishing is last in the try, so subscribers are told only after the preceding
                // calls returned without throwing.
                entries.publish(identifier)
            } catch (e: Throwable) {
                // Failures are caught here, so store never throws to its caller.
                W8.i.d(e, STRINGS[10])
            }
        }
    }

    /**
     * Subscribers receive the ChannelLocation whose file content changed.
     */
    private val entries = EventBus<ChannelLocation>()

    /**
     * Every location maps to a file of the same name under its own canonical path.
     */
    private fun ChannelLocation.fileFor() = File(canonicalPath, STRINGS[5])

    fun getEntries() = entries.getSubscribable()

    private companion object {
        // Strings are kept encoded and decoded once when the class loads.
        private val STRINGS: Array<String> = decodeStrings(13, "", 4, 116, "", 2, 33)

        private fun decodeStrings(
            count: Int,
            first: String, firstLength: Int, firstKey: Int,
            second: String, secondLength: Int, secondKey: Int,
        ): Array<String> {
            val result = arrayOfNulls<String>(count)
            var index = 0
            for ((data, initialLength, key) in listOf(
                Triple(first, firstLength, firstKey),
                Triple(second, secondLength, secondKey),
            )) {
                var chunkLength = initialLength
                var position = 0
                while (true) {
                    result[index++] = decode(key, data.substring(position, position + chunkLength))
                    position += chunkLength
                    if (position >= data.length) break
                    // Each further chunk is preceded by its length.
                    chunkLength = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x57).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 27
                    2 -> 52
                    3 -> 51
                    4 -> 68
                    5 -> 99
                    else -> 87
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
