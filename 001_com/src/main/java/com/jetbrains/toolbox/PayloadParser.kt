/*
 * Turns a raw payload into an ItemBundle in a fixed order. The bytes are first checked by the
 * CertificateVerifier, then the verified bytes are decompressed through an L stream, then they are
 * parsed leniently as JSON, and the parser insists on a top-level object. Four CatalogParser reads
 * then fill the bundle. A failure at any stage is raised through SoftError, with messages built
 * from the companion's string table.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.L
import org.tinylog.kotlin.Logger

internal class PayloadParser(private val source: CertificateVerifier, private val resolver: CapabilityFilter) {

    fun parse(url: String, data: ByteArray): ItemBundle {
        // The context includes the payload size and a Base64 copy of at most the first 1,048,576
        // bytes, so large payloads don't inflate the message. It is used only when verification
        // fails.
        val context = "${strings[13]}${data.size}${strings[19]}" +
            "${Base64.getEncoder().encodeToString(data.take(1_048_576).toByteArray())}${strings[4]}"
        val signed = try {
            source.verify(data)
        } catch (t: Throwable) {
            SoftError.throwWithCause(
                "$context${strings[17]}${t.message}",
                cause = t
            )
        }
        val decompressed = try {
            decompress(signed)
        } catch (t: Throwable) {
            SoftError.throwWithCause(
                "${strings[1]}${strings[17]}${t.message}",
                cause = t
            )
        }
        val parsed = try {
            lenientGson.parseBytes(decompressed)
        } catch (t: Throwable) {
            // A parse failure is logged before it is raised.
            Logger.a(t, "${strings[15]}${t.message}")
            SoftError.throwWithCause("${strings[12]}${t.message}", cause = t)
        }
        if (parsed !is JsonObject) {
            Logger.a("${strings[10]}$parsed")
            SoftError.throwWithCause(strings[2])
        }
        // The `is` check above has already returned for non-objects, so this cast cannot fail
        // here.
        return buildResponse(url, parsed.requireJsonObject())
    }

    private fun buildResponse(url: String, myJson: JsonObject): ItemBundle {
        // Each read is wrapped so that every failure can be collected instead of stopping at the
        // first one.
        val attachmentsRes = runCatching { CatalogParser.readEntries(myJson) }
        val scriptsRes = runCatching { CatalogParser.readApplications(myJson, resolver) }
        val diagRes = runCatching { CatalogParser.parseVisibleItems(myJson) }
        val envRes = runCatching { CatalogParser.readStringMap(myJson) }

        // The string-map read is left out of the failures, so a broken map gives an empty map at
        // the line below, not an error.
        val failures = listOfNotNull(attachmentsRes.exceptionOrNull(), scriptsRes.exceptionOrNull(), diagRes.exceptionOrNull())
        if (failures.isNotEmpty()) {
            SoftError.throwCombined(failures)
        }
        // These calls cannot throw, because any captured exception was already raised as a
        // combined error.
        val attachments = attachmentsRes.getOrThrow()
        val scripts = scriptsRes.getOrThrow()
        val diag = diagRes.getOrThrow()
        val env = envRes.getOrNull().orEmpty()

        val bundle = ItemBundle(
            name = myJson[strings[14]].stringOrDefault(),
            items = attachments,
            links = scripts,
            tags = diag,
            historyCookies = ParamMap(env),
        )
        Logger.a(
            "${strings[7]}$url${strings[3]}" +
                "${strings[20]}${bundle.name}" +
                "${strings[18]}${bundle.items.size}${strings[0]}${bundle.links.size}" +
                "${strings[16]}${bundle.tags.size}"
        )
        return bundle
    }

    /**
     * Both streams are closed by use, the L stream first and then the byte stream.
     */
    private fun decompress(data: ByteArray): ByteArray =
        ByteArrayInputStream(data).use { inputStream ->
            L(inputStream).use { it.readAllBytes() }
        }

    private companion object {
        // Decoded message table; each blob holds length-prefixed parts masked with a per-blob key.
        val strings: Array<String>

        init {
            // There are 21 slots, matching the indices 0 to 20 used above.
            val table = arrayOfNulls<String>(21)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var partLength = 9
            var position = -1
            var key = 38
            var lastBlob = false
            while (true) {
                // This skips the length character. For example, from -1 the first part covers 0
                // until 9, and the code of the character at 9 gives the next part's length, which
                // starts at 10.
                position++
                val part = blob.substring(position, position + partLength)
                table[count++] = unmask(key, prepare(part))
                position += partLength
                if (position < blobLength) {
                    partLength = blob[position].code
                    continue
                }
                // When the first blob is used up, the loop switches once to a second blob with key
                // 97 and a first-part length of 14. It stops after the second blob ends.
                if (lastBlob) break
                blob = ""
                blobLength = blob.length
                partLength = 14
                position = -1
                key = 97
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            // Only one-character parts get this extra XOR with 0x6b, applied before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun unmask(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by index mod 7, and each is combined with
                // the seed before the XOR.
                val mask = when (index % 7) {
                    0 -> 11
                    1 -> 120
                    2 -> 10
                    3 -> 115
                    4 -> 4
                    5 -> 96
                    else -> 107
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
