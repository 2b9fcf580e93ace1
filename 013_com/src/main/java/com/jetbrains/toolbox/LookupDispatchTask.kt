/*
 * Finds the descriptor for a configuration and passes it to matching handlers, logging the outcome
 * with two message prefixes built once in the companion object. When no descriptor is found, a
 * warning is logged and no handler runs.
 */
package com.jetbrains.toolbox

import com.vendor.json.tree.node.ConfigDocument
import org.tinylog.kotlin.Logger

// Looks up the descriptor for a configuration and hands it to the first handler that accepts it.
internal class LookupDispatchTask(private val handler: UrlHandler, private val config: ConfigDocument) : () -> Unit {

    private companion object {
        // Log message prefixes, kept encoded and decoded once when the class loads.
        val messages: Array<String?>

        /**
         * The packed text is read as chunks: the first has length 0x17, and after each chunk the
         * character at the current offset gives the next chunk's length, skipped by the increment
         * at the top of the loop. Each chunk fills the next slot of the two-slot table.
         */
        init {
            val table = arrayOfNulls<String>(2)
            var slot = 0
            val packed = ""
            val packedLength = "".length
            var chunkLength = 0x17
            var offset = -1
            while (true) {
                offset++
                table[slot++] = decode(27, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packedLength) {
                    break
                }
                // This offset is past the end of the previous chunk, so the next pass starts
                // reading just after this length character.
                chunkLength = packed[offset].code
            }
            messages = table
        }

        fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character input is changed here; longer input passes through untouched
                // for decode to handle.
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters and is combined with the key before each
                // character is XORed, so index 7 reuses the mask of index 0.
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 97
                    2 -> 96
                    3 -> 90
                    4 -> 12
                    5 -> 48
                    else -> 74
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun dispatch() {
        val strict = InstalledTool.isStrictMode()
        // A missing descriptor ends the dispatch after the warning, so the info line and handlers
        // never see a null.
        val descriptor = ToolboxCompanion.findDescriptor(config) ?: return Logger.warn(messages[1] + config)

        Logger.info(messages[0] + descriptor.serialize())
        for (handler in handler.handlers) {
            if (handler.matches(descriptor)) {
                handler.process(descriptor)
                break
            }
            // In strict mode only the first handler is tried, even if it does not match; otherwise
            // handlers are tried in order until the first one that matches.
            if (strict) {
                break
            }
        }
    }

    override operator fun invoke() = dispatch()
}
