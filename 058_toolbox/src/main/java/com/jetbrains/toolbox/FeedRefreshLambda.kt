/*
 * Has the same shape as FeedFetchLambda: a suspend function of one URL string that downloads a
 * feed through the FeedDownloader it captures. invoke clones the lambda bound to the caller's
 * continuation and URL, then starts invokeSuspend at label 0. That step passes the downloader's
 * connection, HTTP downloader and flag to downloadFeed. If that call suspends, the coroutine
 * machinery calls invokeSuspend again at label 1 with the outcome, which is returned as the feed
 * result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import b.a.b.D_
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure

internal class FeedRefreshLambda(
    private val feedDownloader: FeedDownloader,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<String, Continuation<in D_<out Feed>>, Any?> {
    private lateinit var url: String

    /**
     * Each call gets its own instance from create, so the state-machine fields belong to that call
     * only.
     */
    override fun invoke(p1: String, p2: Continuation<in D_<out Feed>>): Any? =
        (this.create(p1, p2) as FeedRefreshLambda).
        invokeSuspend(Result.success(Unit))

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val parent = FeedRefreshLambda(feedDownloader, completion as Continuation<Any?>)
        // This is the only place url is assigned; invokeSuspend reading url on an instance not
        // built here would throw for an uninitialized lateinit.
        parent.url = value as String
        return parent
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val obj = COROUTINE_SUSPENDED
        val value: Any?
        when (label) {
            0 -> {
                result.throwOnFailure()
                val url = url
                val downloader = feedDownloader.downloader
                val connection = feedDownloader.connection
                val httpDownloader = feedDownloader.httpDownloader
                val flag = feedDownloader.flag
                pendingUrl = url
                // The label is advanced before the call because downloadFeed may resume this
                // continuation, and that resumption must land in branch 1.
                label = 1
                value = downloader.downloadFeed(url, connection, httpDownloader, flag, this)
                // Returning the suspension marker tells the caller the result will arrive later
                // through resumption.
                if (value === obj) return obj
            }
            1 -> {
                pendingUrl as String?
                result.throwOnFailure()
                // A successful resumption carries the feed in result; a failed one has already
                // thrown above.
                value = result.getOrNull()
            }
            else -> throw IllegalStateException(strings[1])
        }
        return value
    }

    private var pendingUrl: Any? = null

    private var label = 0

    private companion object {
        // Length-prefixed chunks, each decoded with the same key.
        private val strings: Array<String> = run {
            val decoded = Array<String>(2) { "" }
            var offset = 0
            val data = ""
            val length = ""
                .length
            var chunkLength = '\n'.code
            var start = -1
            // Chunks are read in sequence, with the first 10 characters long, from '\n'. After
            // each chunk, the next character gives the following chunk's length, and the loop
            // stops once start reaches length.
            while (true) {
                start++
                decoded[offset++] = decodeString(44, xorChars(data.substring(start, start + chunkLength)))
                start += chunkLength
                if (start >= length) break
                chunkLength = data[start].code
            }
            decoded
        }

        private fun xorChars(s: String): CharArray = s.toCharArray().also {
            val a = 0x72
            // A chunk of one character gets an extra XOR with 0x72 here; other chunks are left as
            // they are.
            if (it.size < 2) it[0] = it[0].code.xor(a).toChar()
        }

        private fun decodeString(offset: Int, cs: CharArray): String {
            var index = 0
            val n = cs.size
            while (n > index) {
                val c = cs[index]
                val a = when (index % 7) {
                    0 -> 0x64
                    1 -> 0x4f
                    2 -> 0x4c
                    3 -> 0x79
                    4 -> 0x3a
                    5 -> 0x51
                    else -> 0x72
                }
                // The entry for index % 7 is combined with offset first and then XORed into the
                // character; for example, index 14 uses entry 0, so 0x64 XOR offset.
                cs[index] = c.code.xor(a.xor(offset)).toChar()
                ++index
            }
            return String(cs).intern()
        }
    }
}
