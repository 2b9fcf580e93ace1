/*
 * Turns raw patch bytes into a PatchBundle through a fixed pipeline. The source's verify step
 * yields a payload, which is decompressed and parsed as a tree. The result must be an fR, which is
 * then split into feed names, feed items and patch entries. Any failing stage ends in fail, so
 * callers see one exception type per stage.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.Q
import org.tinylog.a.W9

/**
 * Parses a patch file into a [PatchBundle]: the payload returned by the source is decompressed
 * and read as a tree object.
 */
class PatchBundleParser(private val source: PatchSource) {
    /**
     * fail never returns normally; the smart cast of parsed at the return relies on this.
     */
    fun parse(patchFileName: String, rawBytes: ByteArray): PatchBundle {
        val description = strings[16] + rawBytes.size + strings[1] +
            Base64.getEncoder().encodeToString(rawBytes.take(1048576).toByteArray()) + strings[21]
        val payload = runCatching { source.verify(rawBytes) }.getOrElse {
            fail(description + strings[13] + it.message, it)
        }
        val stage = strings[2]
        val treeSer = runCatching { decompress(payload) }.getOrElse {
            fail(stage + strings[4] + it.message, it)
        }
        // The parse error is passed to W9 with its cause before fail is called.
        val parsed = runCatching { TreeSerializer.parseBytes(treeSer) }.getOrElse {
            W9.a(it, strings[19] + it.message)
            fail(strings[0] + it.message, it)
        }
        if (parsed !is fR) {
            W9.a(strings[14] + parsed)
            fail(strings[3])
        }
        return buildBundle(patchFileName, parsed.asObject())
    }

    private fun buildBundle(patchFileName: String, patchItem: fR): PatchBundle {
        // Each loader runs in its own runCatching, so all three are attempted and every failure
        // reaches throwAll together, not only the first one.
        val feedItems = runCatching { ItemLoader.getNames(patchItem) }
        val feeds = runCatching { ItemLoader.getItems(patchItem) }
        val patchs = runCatching { ItemLoader.collectEntries(patchItem) }
        val errors = listOf(feedItems, feeds, patchs).mapNotNull { it.exceptionOrNull() }
        if (errors.isNotEmpty()) {
            throwAll(errors)
        }
        val bundle = PatchBundle(
            generatedAt = patchItem.a(strings[6]).getStr(),
            includedFeeds = feedItems.getOrThrow(),
            feedItems = feeds.getOrThrow(),
            patches = patchs.getOrThrow()
        )
        W9.a(strings[18] + patchFileName + strings[4] + strings[8] + bundle.generatedAt + strings[17] + bundle.includedFeeds.size + strings[5] + bundle.feedItems.size + strings[10] + bundle.patches.size)
        return bundle
    }

    /**
     * Closing the inner Q also happens before the outer ByteArrayInputStream, in reverse order of
     * opening.
     */
    private fun decompress(bytes: ByteArray): ByteArray =
        ByteArrayInputStream(bytes).use { stream ->
            Q(stream).use { input ->
                input.readAllBytes()
            }
        }

    companion object {
        // string table, decoded once when the class loads
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // 22 slots are filled from two blobs in order; the second blob's entries continue the
            // index where the first stopped.
            val result = arrayOfNulls<String>(22)
            var index = 0
            val blobs = arrayOf("", "")
            // The first segment lengths are 22 and 50 ('2'.code), and each blob uses its own key
            // from keys.
            val firstLengths = charArrayOf('\u0016', '2')
            val keys = intArrayOf(54, 126)
            for (part in blobs.indices) {
                val data = blobs[part]
                var length = firstLengths[part].code
                var position = 0
                while (true) {
                    result[index++] = decode(keys[part], unmask(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Segments shorter than 2 chars get an extra XOR with 0x18 before the main decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 61
                    2 -> 59
                    3 -> 68
                    4 -> 122
                    5 -> 29
                    else -> 24
                }
                // Each char is XORed with key xor mask. For blob 0 at i = 0, that is 54 xor 109 =
                // 91.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
