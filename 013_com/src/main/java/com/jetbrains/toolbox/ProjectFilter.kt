/*
 * Callback over a JSON ObjectNode that reads a nested array and, unless it is null or empty,
 * writes a filtered list of it into another nested object, leaving out elements whose string
 * equals the view model's target id. Its field names come from a companion table built once at
 * class load, where decodeChars and decodeString turn each chunk into an interned String.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class ProjectFilter(private val viewModel: ActionContext) : Lambda<Unit>(1), Function1<ObjectNode, Unit> {

    override fun invoke(document: ObjectNode) {
        // The source is document[strings[1]][strings[2]], and the result is stored under
        // strings[0] of document[strings[4]], so the source and destination can be different
        // nodes.
        val projects = toArray(toObject(document.get(strings[1])).get(strings[2]))
        // On a null or empty array the document is left unchanged and nothing is written.
        if (isNullOrEmpty(projects)) {
            return
        }
        // Keeps every entry whose value differs from the current target id
        toObject(document.get(strings[4])).set<JsonNode>(
            strings[0],
            toList(projects.filter { getStringOrDefault(it) != viewModel.target.id })
        )
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from two length-prefixed encoded blocks
        init {
            val decoded = Array<String>(5) {
                ""
            }
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 14
            var key = 59
            var position = -1
            var secondPart = false
            // Each pass decodes chunkLength chars after position, then reads the next chunk's
            // length from the char that follows; when the first block runs out, the second block
            // is loaded once with its own first length and key, and the loop ends after that
            // block.
            while (true) {
                position++
                decoded[count++] = decodeString(key, decodeChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 3
                key = 68
                position = -1
                secondPart = true
            }
            strings = decoded
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 80
                    1 -> 27
                    2 -> 127
                    3 -> 95
                    4 -> 36
                    5 -> 21
                    else -> 43
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char chunk gets an extra XOR before the keyed pass in decodeString.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }
    }
}
