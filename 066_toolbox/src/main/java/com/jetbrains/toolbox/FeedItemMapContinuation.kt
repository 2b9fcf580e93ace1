/*
 * Maps one include to its flow of feed items through owner.loadInclude, and is the transform that
 * feedItemFlow applies to each include. The object also holds a private two-entry string table,
 * built on first use from a length-prefixed source whose first slice is 10 characters long, using
 * key 61.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal object FeedItemMapContinuation {
    @JvmStatic
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val s = ""
        val len: Int = s.length
        var chunk = '\n'.code
        var xi = -1
        // Each entry is prefixed by its length; the first length is fixed.
        while (true) {
            xi++
            result[count++] = decrypt(61, s.substring(xi, xi + chunk).toXorKey())
            xi += chunk
            if (xi >= len) break
            // Reads the next slice's length from the character just past the current slice.
            chunk = s[xi].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    suspend fun map(
        owner: ApplicationFeedDownloader,
        item: FeedInclude,
        options: DownloadOptions,
        key: FeedKey,
        cache: FeedCache
    ): Flow<FeedItem> =
        with(item) {
            // with(item) makes the include the receiver, so this is the item itself; options, key
            // and cache pass through unchanged.
            owner.loadInclude(
                this,
                options,
                key,
                cache
            )
        }

    private fun String.toXorKey(): CharArray {
        val chars = this.toCharArray()
        // A one-character slice is XORed with 59 before decrypt.
        if (chars.count() < 2) chars[0] = (chars[0].code xor 59).toChar()
        return chars
    }

    @JvmStatic
    private fun decrypt(key: Int, encrypted: CharArray): String {
        for (ci in 0 until encrypted.count()) {
            val field = when (ci % 7) {
                0 -> 96
                1 -> 43
                2 -> 39
                3 -> 67
                4 -> 90
                5 -> 87
                else -> 59
            }
            // At ci=0 the mask is 61 xor 96 = 93.
            val k = key xor field
            val xored = encrypted[ci].code xor k
            encrypted[ci] = xored.toChar()
        }
        return String(encrypted).intern()
    }
}
