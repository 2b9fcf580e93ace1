package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.Base64
import kotlin.b.a
import kotlin.b.b
import org.c.a.Q
import org.tinylog.a.W7

/**
 * Parses a feed file from a byte array and verifies its signature.
 *
 * This class provides functionality to parse a feed file, decompress its contents,
 * and verify its signature. It uses the provided [FeedSource] to perform the signature verification.
 *
 * @property source The feed source used to verify the signature.
 */
class FeedParser(private val source: FeedSource) {

    /**
     * Parses a feed file from a byte array and verifies its signature.
     *
     * This method reads and processes a feed file, verifying its signature using the provided
     * [FeedSource] before decompressing and parsing it.
     *
     * @param fileName The name of the feed file.
     * @param fileSource The byte array containing the feed file's data.
     * @return A [FeedManifest] representing the parsed feed file.
     */
    fun parseFeed(fileName: String, fileSource: ByteArray): FeedManifest {
        val identifierString = "${STRINGS[9]}${fileSource.size}${STRINGS[10]}${
            Base64.getEncoder().encodeToString(
                fileSource.a(1048576).toByteArray()
            )
        }${STRINGS[2]}"

        val signedData = fileSource.myResource(identifierString) { source.verify(it) }

        val uncompressedData = signedData.myResource(STRINGS[13]) { decompress(it) }

        val topLevelItem = try {
            ReportFileStore.parseBytes(uncompressedData)
        } catch (e: Throwable) {
            W7.i.a(e, STRINGS[8] + e.message)
            myErrorChecker(STRINGS[0] + e.message, e)
        }
        if (topLevelItem !is fR) {
            W7.i.a(STRINGS[16] + topLevelItem)
            myErrorChecker(STRINGS[15])
        }

        return buildFeed(fileName, topLevelItem.asObject())
    }

    /**
     * Constructs a [FeedManifest] from a parsed top-level item.
     *
     * This method processes the parsed top-level item, extracting and validating its components
     * such as command names, command items, and include feed items.
     *
     * @param feedResourceName The name of the feed resource.
     * @param topLevelItem The parsed top-level item.
     * @return A [FeedManifest] representing the constructed feed.
     */
    private fun buildFeed(feedResourceName: String, topLevelItem: fR): FeedManifest {
        val commandNames = runCatching { ProductLoader.loadNames(topLevelItem) }
        val commandItems = runCatching { ProductLoader.loadItems(topLevelItem) }
        val includeFeedItems = runCatching { ProductLoader.readRemoteItems(topLevelItem) }
        val errors = ArrayList<Throwable>()

        b(commandNames, commandItems, includeFeedItems).forEach {
            if (it.exceptionOrNull() != null) errors.add(it.exceptionOrNull()!!)
        }

        if (errors.isNotEmpty()) myErrorChecker(errors)

        val feed = FeedManifest(
            topLevelItem.a(STRINGS[3]).stringValue(),
            commandNames.getOrThrow(),
            commandItems.getOrThrow(),
            includeFeedItems.getOrThrow()
        )

        W7.i.a("${STRINGS[12]}$feedResourceName${STRINGS[6]}" +
                "${STRINGS[17]}${feed.feedGenerationTime}" +
                "${STRINGS[5]}${feed.includedFeeds.size}" +
                "${STRINGS[21]}${feed.feedItems.size}" +
                "${STRINGS[7]}${feed.patches.size}")
        return feed
    }

    /**
     * Decompresses a byte array into its original form.
     *
     * @param data The compressed data as a byte array.
     * @return The decompressed data as a byte array.
     */
    private fun decompress(data: ByteArray) = data.inputStream().use { inputStream ->
        Q(inputStream).use { it.readAllBytes() }
    }

    companion object {

        /**
         * The class's string table, decoded once when the class is loaded.
         */
        private val STRINGS: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(22)
            val count = readBlock(strings, 0, "", 22, 87)
            readBlock(strings, count, "", 3, 2)
            return strings as Array<String>
        }

        /**
         * Decodes a block of length-prefixed entries into [target], starting at [start].
         * The first entry's length is given by [firstLength]; each later one is preceded by its length.
         *
         * @return The index after the last decoded entry.
         */
        private fun readBlock(target: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                target[count++] = decode(key, prepare(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length) {
                    return count
                }
                length = block[offset].toInt()
                offset++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 5).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 25
                    1 -> 25
                    2 -> 117
                    3 -> 46
                    4 -> 57
                    5 -> 58
                    else -> 5
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
