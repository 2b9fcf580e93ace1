/*
 * Hands an include straight to owner.loadInclude and returns that flow unchanged, without
 * collecting it. The object below builds a private two-string table once, by slicing a
 * length-prefixed source and XOR-decoding each slice with key 83; the first slice length is fixed
 * at 47.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal suspend fun feedDownloadContinuation(
    owner: ApplicationFeedDownloader,
    app: FeedInclude,
    bh: DownloadOptions,
    key: FeedKey,
    cache: FeedCache
): Flow<FeedItem> = owner.loadInclude(app, bh, key, cache)

internal object FeedDownloadContinuationStrings {
    @JvmStatic
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val s = ""
        val len: Int = s.length
        var chunk = '/'.code
        var xi = -1
        // Each entry is prefixed by its length; the first length is fixed.
        while (true) {
            xi++
            result[count++] = decrypt(83, s.substring(xi, xi + chunk).toXorKey())
            xi += chunk
            // The loop ends only when the offset after a slice reaches or passes the source
            // length; otherwise the character at that offset is read as the next slice's length.
            if (xi >= len) break
            chunk = s[xi].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    private fun String.toXorKey(): CharArray {
        val chars = this.toCharArray()
        // A one-character slice gets an extra XOR with 61 before decrypt applies its own mask.
        if (chars.count() < 2) chars[0] = (chars[0].code xor 61).toChar()
        return chars
    }

    @JvmStatic
    private fun decrypt(key: Int, encrypted: CharArray): String {
        for (ci in 0 until encrypted.count()) {
            val field = when (ci % 7) {
                0 -> 70
                1 -> 112
                2 -> 71
                3 -> 112
                4 -> 87
                5 -> 91
                else -> 61
            }
            // At ci=0 the mask is 83 xor 70 = 21; ci=7 reuses the same 21.
            val k = key xor field
            val xored = encrypted[ci].code xor k
            encrypted[ci] = xored.toChar()
        }
        // intern returns the pooled instance for equal text.
        return String(encrypted).intern()
    }
}
