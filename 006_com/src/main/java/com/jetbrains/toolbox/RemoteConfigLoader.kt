/*
 * Turns a response body into ResponseData by verifying its signature, inflating the verified
 * bytes, parsing them as JSON and then reading options, applications, products and a string map
 * from the resulting object. Each failing stage is reported through Dialogs.fail with a message
 * built from the shared string table, which the companion fills once on first use. Section reads
 * are held as Result values, so several broken sections can be reported together before the counts
 * of the result are logged.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.L
import org.tinylog.kotlin.Logger

/**
 * Verifies, decompresses and parses a payload into [ResponseData].
 */
class RemoteConfigLoader(
    private val transport: SignatureVerifier,
    private val mapper: CapabilityRegistry,
) {
    companion object {
        private val strings: Array<String> = decodeTable()

        /** Builds the string table from its two length-prefixed, masked segments. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            // Every message index used by fetch and parseResponse reads from these 21 slots,
            // filled in order across both segments.
            val table = arrayOfNulls<String>(21)
            var index = 0
            for ((blob, firstLength, key) in listOf(Triple("", 2, 103), Triple("", 4, 51))) {
                var length = firstLength
                var position = -1
                // The first entry's length comes from the triple. Each later length is the
                // character just after the previous entry. For example, an entry at 0..1 puts the
                // next length at 2, and the next entry starts at 3.
                while (true) {
                    position++
                    table[index++] = unmask(key, flipSingle(blob.substring(position, position + length)))
                    position += length
                    if (position >= blob.length) break
                    length = blob[position].code
                }
            }
            return table as Array<String>
        }

        /** Entries shorter than two characters carry an extra mask on their first character. */
        private fun flipSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles by index modulo 7, so index 8 reuses the mask of index 1. Each
                // character is XORed with the segment key combined with that mask.
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 92
                    2 -> 49
                    3 -> 61
                    4 -> 16
                    5 -> 107
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /** Verify, decompress and parse one payload. */
    fun fetch(url: String, body: ByteArray): ResponseData {
        // Prefix shared by the verification failure message: the body size and Base64 of at most
        // its first 1048576 bytes.
        val start = strings[6] + body.size + strings[3] +
            Base64.getEncoder().encodeToString(body.take(1048576).toByteArray()) + strings[7]
        // Step 1 — verify the signed payload.
        val raw = runCatching { transport.verifySignature(body) }
            .getOrElse { Dialogs.fail(start + strings[0] + it.message, it) }

        // Step 2 — decompress.
        val inflateMessage = strings[20]
        // Kept as a var so the lambda can replace it with the inflated bytes. It stays the raw
        // bytes if inflation fails.
        var decoded: ByteArray = raw
        runCatching {
            decoded = decoded.inflate()
        }.getOrElse {
            Dialogs.fail(inflateMessage + strings[0] + it.message, it)
        }

        // Step 3 — decode JSON.
        val json = runCatching {
            JsonParser.parseBytes(decoded)
        }.getOrElse {
            Logger.a(it, strings[16] + it.message)
            Dialogs.fail(strings[8] + it.message, it)
        }
        // A valid JSON array or primitive is logged and rejected here, because the sections are
        // read from an object.
        if (json !is JsonObject) {
            Logger.a(strings[18] + json)
            Dialogs.fail(strings[2])
        }

        return parseResponse(url, EmptyJson.asObject(json))
    }

    /** Accumulating parse — one broken section must not hide the others. */
    private fun parseResponse(url: String, jo: JsonObject): ResponseData {
        val flags = DebugFlags.getStringTable()
        // Each section is wrapped separately, so a throw in one still lets the others be read.
        val options = attempt { JsonParsers.readOptions(jo) }
        val applications = attempt { JsonParsers.readApplications(jo, mapper) }
        val products = attempt { JsonParsers.readProducts(jo) }
        val stringMap = attempt { JsonParsers.readStringMap(jo) }
        // A failed string map falls back to an empty map and is never added to the reported
        // errors.
        val settings = stringMap.getOrNull() ?: emptyMap()

        val errors = ArrayList<Throwable>()
        // Errors are gathered in options, applications, products order. When the debug table is
        // non-null, the loop stops after the first entry.
        for (result in listOf(options, applications, products)) {
            result.exceptionOrNull()?.let { errors.add(it) }
            if (flags != null) {
                break
            }
        }
        if (errors.isNotEmpty()) {
            Dialogs.failAll(errors)
        }

        // Rethrows any section failure not reported above, for example one skipped by the early
        // break.
        val links = applications.getOrThrow()
        val items = options.getOrThrow()
        val urls = products.getOrThrow()

        // Always log the envelope counts.
        return ResponseData(
            optional = EmptyJson.optionalValue(jo[strings[1]]),
            items = items,
            links = links,
            urls = urls,
            settings = Extras(settings),
        ).also {
            Logger.a(
                strings[12] + url + strings[13] + strings[14] + it.optional +
                    strings[10] + it.items.size + strings[15] + it.links.size +
                    strings[4] + it.urls.size
            )
        }
    }

    /** Try to parse one section, capturing failure as a value instead of throwing. */
    private inline fun <T> attempt(block: () -> T): Result<T> = runCatching(block)

    /**
     * Both streams are closed by use even if reading throws.
     */
    private fun ByteArray.inflate(): ByteArray = ByteArrayInputStream(this).use { input ->
        L(input).use { it.readAllBytes() }
    }
}
