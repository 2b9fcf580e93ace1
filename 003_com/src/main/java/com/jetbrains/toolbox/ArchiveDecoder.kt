/*
 * Turns a raw bundle into a FeedResponse through a fixed pipeline: the provider validates the
 * bytes, the result is read through a Q stream, NodeCodec parses it, and the parsed fR tree is
 * split into names, entries and rules. Each stage runs inside runCatching and passes its failure
 * to ErrorReporter with a message prefix from the shared strings table, so every error names the
 * stage that failed. The companion builds that table once, when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.Q
import org.tinylog.a.W7

class ArchiveDecoder(private val provider: ChainVerifier) {

    fun decodeBundle(name: String, bytes: ByteArray): FeedResponse {
        // Used only in the validation error message, but built even when validation succeeds; it
        // holds the byte count and a Base64 copy of at most the first 1,048,576 bytes, so a
        // 3,000,000-byte bundle adds about 1.4 million characters instead of 4 million.
        val header = buildString {
            append(strings[16]); append(bytes.size); append(strings[21])
            append(Base64.getEncoder().encodeToString(bytes.take(1024 * 1024).toByteArray()))
            append(strings[12])
        }

        val payload = runCatching { provider.validate(bytes) }
            .getOrElse { err -> ErrorReporter.throwWrapped(header + strings[15] + err.message, err) }

        val decompressed = runCatching { inflate(payload) }
            .getOrElse { err -> ErrorReporter.throwWrapped(strings[5] + strings[2] + err.message, err) }

        val parsed = runCatching { NodeCodec.instance.fromBytes(decompressed) }
            .getOrElse { err ->
                W7.i.a(err, strings[17] + err.message)
                ErrorReporter.throwWrapped(strings[19] + err.message, err)
            }

        if (parsed !is fR) {
            W7.i.a(strings[14] + parsed)
            ErrorReporter.throwWrapped(strings[8])
        }

        return parseEntries(name, parsed.orEmpty())
    }

    private fun parseEntries(name: String, tree: fR): FeedResponse {
        // The three reads run independently, so every failure is collected rather than just the
        // first, and throwCombined reports them together.
        val alpha = runCatching { EntryReader.readNames(tree) }
        val beta = runCatching { EntryReader.readEntries(tree) }
        val gamma = runCatching { EntryReader.collectRules(tree) }

        listOf(alpha, beta, gamma)
            .mapNotNull { it.exceptionOrNull() }
            .takeIf { it.isNotEmpty() }
            ?.let { ErrorReporter.throwCombined(it) }

        // getOrThrow is reached only when all three reads succeeded or throwCombined returned
        // without throwing.
        val resp = FeedResponse(
            feedGenerationTime = tree.a(strings[4]).asString(),
            includedFeeds = alpha.getOrThrow(),
            feedItems = beta.getOrThrow(),
            patches = gamma.getOrThrow(),
        )

        W7.i.a(
            strings[0] + name + strings[2] + strings[7] + resp.feedGenerationTime +
                    strings[13] + resp.includedFeeds.size + strings[11] + resp.feedItems.size +
                    strings[6] + resp.patches.size
        )
        return resp
    }

    private fun inflate(bytes: ByteArray): ByteArray =
        ByteArrayInputStream(bytes).use { Q(it).use { q -> q.readAllBytes() } }

    companion object {
        /**
         * unpack is called twice with different seeds into one list, so entries from the second
         * block are indexed after those of the first.
         */
        private val strings: Array<String> = run {
            val out = ArrayList<String>(22)
            unpack("", 17, 23, out)
            unpack("", 50, 44, out)
            out.toTypedArray()
        }

        // Splits a block of length-prefixed chunks and decodes each chunk into the table.
        private fun unpack(data: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decode(seed, data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
        }

        private fun decode(seed: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x64).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 3
                    2 -> 35
                    3 -> 70
                    4 -> 84
                    5 -> 28
                    else -> 100
                }
                // The key is seed xor a mask that cycles every seven positions; with seed 23,
                // index 8 falls on mask 3, giving key 20. XOR undoes itself, so the same routine
                // also produces the stored form.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
