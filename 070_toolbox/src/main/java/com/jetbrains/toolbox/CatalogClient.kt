/*
 * Turns a raw payload into a PatchBundle by verifying it, decompressing it, parsing it as JSON and
 * extracting its fields, always in that order. Each stage catches its own exception and passes a
 * message, built from the strings table plus the exception text, to ErrorLog.failWith.
 * parseResponse runs its parsers independently with runCatching, collects their failures, then
 * assembles and logs the bundle. The companion object builds the strings table once, and the log
 * text, error text and label key are all indexed from it.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.L
import org.tinylog.kotlin.Logger

class CatalogClient(private val client: CertificateVerifier, private val decoder: FeedRequirements) {

    fun upload(url: String, data: ByteArray): PatchBundle {
        // Built before verification so the failure message can include the payload size and a
        // Base64 copy of at most the first 1,048,576 bytes; a 3 MB payload contributes only
        // 1,398,104 Base64 characters.
        val sizeLog = strings[1] + data.size + strings[19] + Base64.getEncoder().encodeToString(
            data.take(1_048_576).toByteArray()
        ) + strings[8]

        // The verifier's output, not the raw bytes, is what goes on to be decompressed.
        val verified = try {
            client.verify(data)
        } catch (e: Throwable) {
            ErrorLog.failWith(sizeLog + strings[13] + e.message, e)
        }

        val decompressAction = strings[4]
        val decompressed = try {
            decompress(verified)
        } catch (e: Throwable) {
            ErrorLog.failWith(decompressAction + strings[5] + e.message, e)
        }

        val jsonElem = try {
            JsonUtil.parseJsonElement(decompressed)
        } catch (e: Throwable) {
            // Parse failures are also logged with their stack trace before being reported.
            Logger.a(e, strings[2] + e.message)
            ErrorLog.failWith(strings[10] + e.message, e)
        }

        // A parsed array or primitive is logged and rejected; only an object goes on through
        // getObjectOrEmpty.
        if (jsonElem !is JsonObject) {
            Logger.a(strings[9] + jsonElem)
            ErrorLog.failWith(strings[6])
        }

        return parseResponse(url, JsonUtils.getObjectOrEmpty(jsonElem))
    }

    private fun parseResponse(url: String, jsonRoot: JsonObject): PatchBundle {
        val errorsAllowed = parserForFeedType != null

        val entryResult = runCatching { JsonItemParser.parseEntryList(jsonRoot) }
        val patchEntryResult = runCatching { JsonItemParser.parseEntries(jsonRoot, decoder) }
        val changeResult = runCatching { JsonItemParser.parseApplications(jsonRoot) }

        // Settings failures are never reported; an exception or a null result becomes an empty
        // map.
        val settingsResult = runCatching { JsonItemParser.parseStringMapEntries(jsonRoot) }
        val settingsMap = settingsResult.getOrNull() ?: emptyMap()

        // When the flag is set, only the first result is inspected for a failure.
        val errors = ArrayList<Throwable>()
        // Results are checked in this order: entry list, patch entries, applications. Without the
        // flag, every failure is kept, so two failing parsers give two errors.
        for (item in listOf(entryResult, patchEntryResult, changeResult)) {
            item.exceptionOrNull()?.let { errors.add(it) }
            if (errorsAllowed) {
                break
            }
        }

        if (errors.isNotEmpty()) {
            ErrorLog.failWithMessages(errors)
        }

        // If the loop stopped early and a later parser failed, getOrThrow rethrows that exception
        // here. Patch entries are unwrapped first, so their exception surfaces before the others.
        val patchEntries = patchEntryResult.getOrThrow()
        val entries = entryResult.getOrThrow()
        val changes = changeResult.getOrThrow()
        // The label is read from the root object under a key taken from the strings table.
        val result = PatchBundle(
            JsonUtils.getStringOr(jsonRoot[strings[12]]),
            entries,
            patchEntries,
            changes,
            PropertyBag(settingsMap)
        )

        // Logs the url, the label and the three collection sizes as a summary of the parse.
        Logger.a(
            strings[3] + url + strings[5] + strings[11] + result.label +
                    strings[20] + result.entries.size + strings[15] + result.patchEntries.size +
                    strings[17] + result.changes.size
        )

        return result
    }

    /**
     * `use` closes both streams even when readAllBytes throws; the whole decompressed output is
     * held in memory.
     */
    private fun decompress(data: ByteArray): ByteArray =
        ByteArrayInputStream(data).use { byteStream ->
            L(byteStream).use {
                it.readAllBytes()
            }
        }

    companion object {
        // Message texts are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = loadStrings()

        /**
         * Walks the encoded data in length-prefixed pieces: the code of the character after each
         * piece gives the next piece's length. Each piece is decoded with the current key and
         * stored in the next slot of the 21-entry table. Pieces are read in two passes that use
         * different keys.
         */
        private fun loadStrings(): Array<String> {
            val table = arrayOfNulls<String>(21)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 10
            var pos = -1
            outer@ while (true) {
                var key = 41
                pos++
                var piece = data.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decode(key, prepare(piece))
                    when (stage) {
                        0 -> {
                            table[index++] = decoded
                            pos += chunk
                            if (pos < length) {
                                chunk = data[pos].code
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                return table as Array<String>
                            }
                        }
                        else -> {
                            table[index++] = decoded
                            pos += chunk
                            if (pos < length) {
                                chunk = data[pos].code
                                continue@outer
                            }
                            data = ""
                            length = "".length
                            chunk = 14
                            pos = -1
                        }
                    }
                    key = 36
                    pos++
                    piece = data.substring(pos, pos + chunk)
                    stage = 0
                }
            }
        }

        /**
         * Only a single-character piece gets an extra XOR with 0x7f before it is decoded.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that repeats every seven
         * positions, then interns the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 97
                    1 -> 57
                    2 -> 13
                    3 -> 5
                    4 -> 70
                    5 -> 10
                    else -> 127
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
