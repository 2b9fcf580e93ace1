/*
 * Writes one ToolItem into an fR writer in a fixed order. Title, version, enabled flag, channel
 * and updated time go out as scalar fields through the a overload. Each label is then turned into
 * a provider, and the providers are written as one JSON array through c. Finally a key taken from
 * the description or the package name is registered with KeyRegistry and written. Field names come
 * from a ten-entry table that the companion fills from two packed tables, each decoded with its
 * own key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class ItemSerializer2(private val `this$0`: ToolItem) : Lambda<Unit>(1), (fR) -> Unit {
    override fun invoke(config: fR) {
        writeItem(config)
    }

    fun writeItem(r: fR) {
        // If this is non-null, the label loop stops after converting one label.
        val markers = FlowState.markers()
        r.a(strings[1], `this$0`.getTitle())
        r.a(strings[3], `this$0`.getVersion())
        r.a(strings[9], `this$0`.getEnabled())
        r.a(strings[2], `this$0`.getChannel())
        // Written as epoch milliseconds, so an Instant one second after the epoch becomes 1000.
        r.a(strings[6], `this$0`.getUpdated().toEpochMilli())
        val iterable = ToolItem.`access$labelsOf`(`this$0`)
        // The list is presized to the source's size when the source is a Collection, otherwise to
        // 10. Capacity changes allocation only, never the written result.
        val labels = ArrayList<Any>(if (iterable is Collection<*>) iterable.size else 10)
        for (element in iterable) {
            labels.add(element.createProvider())
            if (markers != null) {
                break
            }
        }
        r.c(strings[0], toJsonArray(labels))
        // Location sets which non-empty field wins first: strings[5] prefers the description and
        // strings[7] prefers the package name. Otherwise the description, then the package name,
        // then empty is used. For example, location strings[7] with an empty package name falls
        // back to the description.
        val key = if (`this$0`.getLocation() == strings[5] && `this$0`.getDescription().isNotEmpty()) {
            `this$0`.getDescription()
        } else if (`this$0`.getLocation() == strings[7] && `this$0`.getPackageName().isNotEmpty()) {
            `this$0`.getPackageName()
        } else if (`this$0`.getDescription().isNotEmpty()) {
            `this$0`.getDescription()
        } else if (`this$0`.getPackageName().isNotEmpty()) {
            `this$0`.getPackageName()
        } else {
            ""
        }
        // An empty key means no key field is written and KeyRegistry is not called.
        if (key.isNotEmpty()) {
            r.a(strings[8], KeyRegistry.registerKey(key))
        }
    }

    companion object {
        private val strings: Array<String>

        // Two packed tables decoded with different keys; each chunk is prefixed by the length of the next one
        init {
            val result = Array<String>(10) { "" }
            var count = 0
            var packed = ""
            var length = "".length
            var chunkLength = '\b'.code
            var offset = -1
            outer@ while (true) {
                // Chunks from the first table use key 102; the second table uses key 63.
                var key = 102
                offset++
                var chunk = packed.substring(offset, offset + chunkLength)
                var phase = -1
                while (true) {
                    val decoded = decryptString(key, prepareChars(chunk))
                    // phase is -1 while the first table is read and 0 for the second. Exhausting
                    // the second table ends the whole decode.
                    when (phase) {
                        0 -> {
                            result[count++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = packed[offset].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            result[count++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = packed[offset].code
                                continue@outer
                            }
                            // These lines reset the cursor to the second table, with the same seed
                            // length of 8 that the first table used.
                            packed = ""
                            length = "".length
                            chunkLength = '\b'.code
                            offset = -1
                        }
                    }
                    key = 63
                    offset++
                    chunk = packed.substring(offset, offset + chunkLength)
                    phase = 0
                }
            }
            strings = result
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra XOR with 111.
                chars[0] = (chars[0].code xor 111).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 67
                    1 -> 96
                    2 -> 49
                    3 -> 53
                    4 -> 49
                    5 -> 12
                    else -> 111
                }
                // At index 0, key 102 applies 102 xor 67 = 37, and key 63 applies 63 xor 67 = 124.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
