/*
 * Wraps the shared JsonHelpers.json instance so bytes, strings and input streams become JSON trees
 * and JsonObject values become text again. It also builds a private string table once, when the
 * object is first initialized. Stream reading goes through the byte-array path, which decodes the
 * bytes with Charsets.a before parsing.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import java.io.InputStream

/**
 * Singleton class to help with json serialization
 */
object JsonParser {

    /**
     * Converts the whole byte array to one string before parsing, so the raw bytes and the text
     * are both in memory while parsing runs.
     */
    fun parseJsonElement(data: ByteArray): JsonElement {
        return JsonHelpers.json.parseToJsonElement(data.toString(Charsets.a))
    }

    /**
     * jsonObject throws IllegalArgumentException when the parsed root is not an object, for
     * example an array or a primitive.
     */
    fun parseJsonObject(string: String):JsonObject = JsonHelpers.json.parseToJsonElement(string).jsonObject

    /**
     * readAllBytes reads to the end of the stream, and the stream is not closed here, so the
     * caller still owns it; a non-object root fails as in parseJsonObject.
     */
    fun readJsonObject(stream: InputStream): JsonObject {
        return parseJsonElement(stream.readAllBytes()).jsonObject
    }

    /**
     * JsonObject.toString produces compact JSON text.
     */
    fun toJsonString(jsonObject: JsonObject): String {
        return jsonObject.toString()
    }

    fun toJsonText(jsonObject: JsonObject): String {
        return jsonObject.toString()
    }

    private val strings: Array<String>

    // Decodes the string table from its two encoded parts
    init {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = "".length
        var chunkLength = '\u0006'.code
        var offset = -1
        var key = 88
        var lastPart = false
        // Each pass deciphers chunkLength chars starting just after offset, and the char right
        // after that chunk gives the next chunk's length. When the current part is used up, the
        // loop switches once to the second part, which has its own key and first length, and it
        // stops when that part ends.
        while (true) {
            offset++
            decoded[count++] = decipher(key, toCharBuffer(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = encoded[offset].code
                continue
            }
            if (lastPart) break
            encoded = ""
            length = "".length
            chunkLength = '\n'.code
            offset = -1
            key = 86
            lastPart = true
        }
        strings = decoded as Array<String>
    }

    private fun toCharBuffer(string: String): CharArray {
        var charBuffer = string.toCharArray()
        // Only single-char chunks get this extra XOR with 7 before deciphering.
        if (charBuffer.size < 2) {
            charBuffer[0] = (charBuffer[0].code xor 7).toChar()
        }
        return charBuffer
    }

    private fun decipher(key: Int, charBuffer: CharArray): String {
        val result = charBuffer

        for (i in charBuffer.indices) {
            // Each char is XORed with the key and with a constant chosen by its index mod 7, so
            // index 8 uses the same constant as index 1.
            charBuffer[i] = (result[i].code xor key xor when (i % 7) {
                0 -> 113
                1 -> 76
                2 -> 34
                3 -> 66
                4 -> 102
                5 -> 69
                else -> 7
            }).toChar()
        }

        // intern makes equal decoded strings share one instance.
        return String(result).intern()
    }

}
