/*
 * Turns a raw downloaded payload into an ItemDescriptor in a fixed order:
 * httpClient.verifyAndExtract, then decompression through an L stream, then JSON parsing, which
 * must yield a JsonObject. parseResponse reads four sections with ProductParser and reports the
 * failures of three of them together through ErrorReporter. Every log and error message is built
 * from a string table that the companion fills once and all instances share.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import kotlin.b.pM
import kotlin.b.px
import org.c.a.L
import org.tinylog.kotlin.Logger
import java.io.ByteArrayInputStream
import java.util.Base64

class JsonResponseLoader(
    private val httpClient: CertChainVerifier,
    private val parser: RequirementsResolver,
) {
    fun fetch(url: String, data: ByteArray): ItemDescriptor {
        // Built before any step runs but only used in the message raised when verification fails;
        // it includes the input size and a Base64 form of the data after px.a with 1048576 and
        // pM.d.
        val context = strings[7] + data.size + strings[11] +
            Base64.getEncoder().encodeToString(pM.d(px.a(data, 1048576))) +
            strings[13]

        val signed = runCatching { httpClient.verifyAndExtract(data) }
            .getOrElse { throwable ->
                ErrorReporter.raise(context + strings[14] + throwable.message, throwable)
            }

        val bytes = runCatching { decompress(signed) }
            .getOrElse { throwable ->
                ErrorReporter.raise(strings[4] + strings[9] + throwable.message, throwable)
            }

        val json = runCatching { JsonHelper.parseBytes(bytes) }
            .getOrElse { throwable ->
                Logger.a(throwable, strings[12] + throwable.message)
                ErrorReporter.raise(strings[5] + throwable.message, throwable)
            }

        // Any JSON that parses but is not an object is logged and rejected before parseResponse
        // sees it.
        if (json !is JsonObject) {
            Logger.a(strings[2] + json)
            ErrorReporter.raise(strings[20])
        }

        return parseResponse(url, JsonCodec.asObject(json))
    }

    private fun parseResponse(url: String, myJson: JsonObject): ItemDescriptor {
        // Each section is read on its own so that one bad section does not keep the others from
        // being tried and reported.
        val channelsResult = runCatching { ProductParser.readItemsPublic(myJson) }
        val itemsResult = runCatching { ProductParser.readProductsPublic(myJson, parser) }
        val filtersResult = runCatching { ProductParser.parseBuilds(myJson) }
        val settingsResult = runCatching { ProductParser.readStringMapPublic(myJson) }
        // A failure to read the string map is not reported; the settings simply become empty.
        val settings = settingsResult.getOrNull().orEmpty()

        // Only the channels, items and filters failures are collected, so ErrorReporter.raiseAll
        // gets all of them at once.
        val failures = listOf(channelsResult, itemsResult, filtersResult)
            .mapNotNull { it.exceptionOrNull() }

        if (failures.isNotEmpty()) {
            ErrorReporter.raiseAll(failures)
        }

        // If raiseAll ever returned, getOrThrow would still rethrow the first failed section here.
        val entries = itemsResult.getOrThrow()
        val actions = channelsResult.getOrThrow()
        val filters = filtersResult.getOrThrow()
        val label = myJson.get(strings[6]).let(JsonCodec::decode)
        val descriptor = ItemDescriptor(
            label = label,
            actions = actions,
            entries = entries,
            filters = filters,
            settings = PropertyMap(settings)
        )
        Logger.a(
            strings[1] +
                url +
                strings[9] +
                strings[8] +
                label +
                strings[15] +
                actions.size +
                strings[10] +
                entries.size +
                strings[3] +
                filters.size
        )
        return descriptor
    }

    /**
     * Both streams are closed by use, the L stream first and the byte stream after it.
     */
    private fun decompress(data: ByteArray): ByteArray =
        ByteArrayInputStream(data).use { ostream ->
            L(ostream).use { stream ->
                stream.readAllBytes()
            }
        }

    private companion object {
        /**
         * Filled once when the companion is initialized, before any message can be built.
         */
        private val strings: Array<String> = loadStrings()

        // Builds the string table from XOR-masked chunks, each prefixed by its length.
        private fun loadStrings(): Array<String> {
            val table = arrayOfNulls<String>(21)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 50
            var offset = -1
            var key = 27
            var lastPart = false
            while (true) {
                // The increment steps past the length character; for example, a 50-character chunk
                // covers 0 to 49, the next length is read at 50, and the next chunk starts at 51.
                offset++
                table[index++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // Switches to the second segment with key 105 and a first chunk length of 3;
                // lastPart ends the loop once this segment is used up.
                data = ""
                length = data.length
                chunkLength = 3
                offset = -1
                key = 105
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get their character XORed with 0x38; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 9
                    1 -> 57
                    2 -> 80
                    3 -> 16
                    4 -> 121
                    5 -> 94
                    else -> 56
                }
                // The mask repeats every seven characters; at i = 8 with key 27 the mask is 57, so
                // the character is XORed with 27 xor 57 = 34.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
