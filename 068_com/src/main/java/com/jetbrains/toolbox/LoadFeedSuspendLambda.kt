/*
 * Downloads and parses one application feed over HTTP. It returns the parsed feed paired with an
 * include flag, or null on any failure. A companion string table, built once when the class loads,
 * supplies the header names and log text. `invoke` builds the request, awaits it on the session's
 * client and then takes one of three paths. A successful response is parsed and marks the shared
 * status successful. A refused response may postpone updates in shared storage. A transport error
 * is logged and may set error suppression on the status.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationFeedDownloader.ProcessIncludes
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.tinylog.kotlin.Logger

internal class LoadFeedSuspendLambda(private val feedLocation: FeedLocation, private val session: DownloadSession, private val status: FeedDownloadStatus, private val authorizationHeader: String?, private val downloader: ApplicationFeedDownloader) {
    companion object {
        /**
         * Decoded entries that `invoke` reads by index with `!!`, so every index used there must
         * have been filled by the init loop.
         */
        private val strings: Array<String?>

        init {
            // Two packed blocks: the first chunk of each has a fixed length, every later chunk is prefixed by its length
            val decoded = arrayOfNulls<String>(18)
            // `count` is the next free slot in `decoded`. It grows by one per chunk across both
            // blocks.
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 14
            // `offset` starts one before the chunk. The `++` at the top of the loop skips the
            // length character that precedes each later chunk, and on the first pass lands on
            // index 0.
            var offset = -1
            var key = 14
            var secondPart = false
            while (true) {
                offset++
                decoded[count++] = decodeString(key, toCharArrayForDecode(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // If text remains after this chunk, the character at `offset` holds the next
                // chunk's length as its char code. The loop then continues within the same block.
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                // Once the first block is exhausted, the state is reset for the second block with
                // key 62 and initial chunk length 2. The second exhaustion ends the loop.
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = 2
                offset = -1
                key = 62
                secondPart = true
            }
            strings = decoded
        }

        /**
         * Copies the chunk into a mutable array. A one-character chunk gets an extra xor with 0x15
         * before the positional decoding.
         */
        private fun toCharArrayForDecode(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x15).toChar()
            }
            return cs
        }

        /**
         * Decodes in place. Each character is xored with `key xor mask`, and the mask repeats
         * every seven positions. For example, with key 14, index 8 uses mask 62, giving 14 xor 62
         * = 48.
         */
        private fun decodeString(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 109
                    1 -> 62
                    2 -> 63
                    3 -> 56
                    4 -> 99
                    5 -> 73
                    else -> 21
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the canonical String instance for equal text.
            return String(cs).intern()
        }
    }

    /**
     * Returns null on every failure path. The only non-null result built here pairs the feed with
     * `ProcessIncludes.YES`.
     */
    suspend operator fun invoke(scope: CoroutineScope): Pair<ParsedFeed, ApplicationFeedDownloader.ProcessIncludes?>? {
        val requestBuilder = Request.Builder().url(this.feedLocation.url)
        val userAgentHeaderValue: String = Build.userAgent
        // OkHttp's `header` replaces any earlier value under the same name.
        val request = requestBuilder.header(strings[4]!!, userAgentHeaderValue)
        // The authorization header is added only when one was supplied. Otherwise the request goes
        // out unauthenticated.
        if (this.authorizationHeader != null) {
            request.header(strings[1]!!, this.authorizationHeader)
        }
        val request2 = request.build()

        // Exceptions thrown while calling or awaiting the request are captured so that the failure
        // branch of `fold` can classify them.
        var result = runCatching {
            this.session.httpClient.newCall(request2).await()
        }

        return result.fold(
            { response ->
                response.use {
                    if (response.isSuccessful) {
                        var result = runCatching {
                            // If the body is null, the safe-call chain yields null. The result
                            // then succeeds with null, the status is left unchanged and `invoke`
                            // returns null.
                            response.body?.byteStream()?.use { jsDocument ->
                                val feed = this.downloader.applicationFeedJSONLoader.parse(this.feedLocation.url, jsDocument)
                                this.status.setSuccessful(true)
                                // The `!!` means a missing header throws inside `runCatching`,
                                // which sends the outcome to the warning branch below.
                                ParsedFeed(this.feedLocation.url, response.header(strings[10]!!)!!, feed) to ProcessIncludes.YES
                            }
                        }
                        // Parse or header errors are logged with the feed URL and the exception
                        // message, then turned into null.
                        result.fold(
                            { continuationFactory ->
                                continuationFactory
                            },
                            { continuationFactory ->
                                Logger.warn(continuationFactory, strings[2]!! + this.feedLocation.url + strings[13]!! + continuationFactory.message)
                                null
                            },
                        )
                    } else {
                        // Only a 403 on a location flagged to skip updates when unauthorized
                        // postpones updates. Other error codes just log and return null.
                        if (response.code == 403 && this.feedLocation.shouldSkipUpdateWhenUnauthorized) {
                            val koldStorage = this.downloader.storageManager.storage
                            var atomicStoreResult = true
                            // Optimistic update: the loop reads the current value and builds a
                            // changed copy. It stores the copy only if the value is still the one
                            // read; otherwise it repeats with the newer value.
                            while (atomicStoreResult) {
                                val value = koldStorage.value
                                val currentStorage = value
                                // Only the thirteenth field changes: skip updates for one day from now
                                val nextStorage = currentStorage.copy(
                                    currentStorage.component1(),
                                    currentStorage.component2(),
                                    currentStorage.component3(),
                                    currentStorage.component4(),
                                    currentStorage.component5(),
                                    currentStorage.component6(),
                                    currentStorage.component7(),
                                    currentStorage.component8(),
                                    currentStorage.component9(),
                                    currentStorage.component10(),
                                    currentStorage.component11(),
                                    currentStorage.component12(),
                                    Instant.now().plus(1L, ChronoUnit.DAYS).toEpochMilli(),
                                    currentStorage.component14(),
                                    currentStorage.component15(),
                                    currentStorage.component16(),
                                )
                                val nextStateValue = nextStorage
                                atomicStoreResult = !koldStorage.compareAndSet(value, nextStateValue)
                            }
                        }
                        // The refusal is logged with the URL and the response's status message for
                        // every non-successful code, including a 403 that postponed updates.
                        Logger.warn(strings[17]!! + this.feedLocation.url + strings[14]!! + response.message)
                        null
                    }
                }
            },
            { continuationFactory ->
                // Failures other than I/O errors are dropped without logging
                if (continuationFactory !is IOException) {
                    return@fold null
                }
                // The prefix and separator depend on the exception subtype: connect failure,
                // unknown host or socket timeout. Any other I/O error uses its own message,
                // falling back to a fixed text plus the scope when the message is null.
                val message: String =
                    if (continuationFactory is ConnectException) {
                        strings[0]!! + request2.url + strings[8]!! + continuationFactory.message
                    } else if (continuationFactory is UnknownHostException) {
                        strings[3]!! + request2.url + strings[15]!! + continuationFactory.message
                    } else if (continuationFactory is SocketTimeoutException) {
                        strings[7]!! + request2.url + strings[6]!! + continuationFactory.message
                    } else {
                        continuationFactory.message ?: (strings[11]!! + scope)
                    }

                Logger.warn(strings[5]!! + this.feedLocation.url + strings[16]!! + message)
                // This compares the exception's raw message, not the composed log text. Only an
                // exact match sets error suppression on the status.
                if (continuationFactory.message == strings[9]) {
                    this.status.setSuppressError(true)
                }
                null
            },
        )
    }
}
