/*
 * Narrows an update feed to the application builds an enterprise server allows. When an enterprise
 * config is present, filter downloads a JSON filter list from the server URL in that config. It
 * authenticates with an enterprise token taken inside a download session, then keeps only feed
 * items whose application type and build both appear in that list. A missing URL, a token failure,
 * an unsuccessful download or a parse error each yield an empty filter, which removes every feed
 * item. Log texts come from a table decoded once in the companion object.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.feed.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.FeedFilter
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger
import kotlin.text.decodeToString

class FeedFilterManagerImpl(private val downloadManager: DownloadManager,
                            private val accountManager: AccountManager,
                            private val enterpriseManager: EnterpriseConfigManager) : FeedFilterManager {
    /**
     * 1,048,576; used as the download size unit and as the receiver of the xorToString log texts.
     */
    private val megabyte = 1024 * 1024

    override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult {
        // With no enterprise config there is no filtering, and the feed is returned as it is.
        if (enterpriseManager.solidConfig.value == null) return updateFeeds

        val appBuilds = mutableMapOf<String, MutableSet<String>>()
        val filter = getFilter()
        filter.tools.forEach {
            // For a known type, add returns a Boolean, never null, so put runs only for the first
            // build of each type; a duplicate build just leaves the set unchanged.
            appBuilds[it.appType]?.add(it.build) ?: appBuilds.put(it.appType, mutableSetOf(it.build))
        }
        // An item survives only if its type is known and its exact build is listed; e.g. a filter
        // of {A:[1]} keeps type A build 1 and drops A build 2 and every other type.
        val feedItems = updateFeeds.feedItems.filter { appBuilds[it.applicationType]?.contains(it.build) ?: false }
        return updateFeeds.copy(feedItems = feedItems)
    }

    private suspend fun getFilter(): FeedFilter {
        val result = FeedFilter(listOf())

        // The cast assumes any non-null config is a TbeMachineConfig; without a server URL the
        // filter is empty.
        val tbeUrl = (enterpriseManager.solidConfig.value as TbeMachineConfig?)?.tbeServerUrl ?: return result
        val session = downloadManager.createSession()

        val token = try {
            // The token is fetched within the session's coroutine context.
            withContext(session) {
                getTokenOrThrow(com.jetbrains.toolbox.datamodel.Authenticator.enterprise, accountManager)
            }
        }
        catch (t: Throwable) {
            Logger.info(t) { strings[6] + t.message }
            return result
        }

        // The path is appended to the server URL, and enterprise settings query parameters are
        // then added through OkHttp's URL builder.
        val downloadUrl = "$tbeUrl${megabyte.xorToString(-3.ii(), -22.ii(), -47.ii(), 32.ii())}".addToolboxMachineParameters()

        // The second argument is 5 * 1,048,576 = 5,242,880.
        val (downloadResult, response) = session.getAsync(downloadUrl, 5 * megabyte.toLong(), null,
                                                          authToken = token.authorizationHeader)

        if (!downloadResult.isSuccessful) {
            Logger.debug { megabyte.xorToString(-84.ii(), 0.ii(), 23.ii(), -5.ii(), -8.ii(), -117.ii(), -22.ii()) + downloadUrl + megabyte.xorToString(54.ii(), 90.ii(), 3.ii(), -123.ii(), -55.ii(), -29.ii(), -20.ii()) + downloadResult }
            return result
        }

        val content = response.decodeToString()

        val extractedXml = try {
            // A parse failure is logged at warn level and also yields an empty filter.
            jsonx.decodeFromString(FeedFilter.serializer(), content)
        } catch (t: Throwable) {
            Logger.warn(t) { megabyte.xorToString(-16.ii(), 79.ii(), 90.ii(), -64.ii(), 122.ii()) + t.message }
            return result
        }
        val count = extractedXml.tools.size
        Logger.info { megabyte.xorToString(67.ii(), 110.ii(), -11.ii(), 39.ii(), -16.ii(), 48.ii(), 85.ii(), 87.ii(), -58.ii(), -110.ii(), -36.ii()) + count + megabyte.xorToString(27.ii(), 106.ii(), 55.ii(), 27.ii(), 2.ii(), -42.ii()) }
        Logger.debug { megabyte.xorToString(-114.ii(), 123.ii(), 105.ii(), -63.ii(), -16.ii(), -98.ii()) + extractedXml }
        return extractedXml
    }

    private fun String.addToolboxMachineParameters(): String {
        return this.toHttpUrl()
            .newBuilder()
            .addEnterpriseSettingsRequest()
            .build()
            .toString()
    }

    companion object {
        // Message table decoded from two encoded blobs at class initialization
        private val strings: Array<String> = Array(13) { "" }.also {
            // The first blob fills slots from index 0, and the second continues at the index it
            // returns.
            val next = decodeBlob("", 31, 26, it, 0)
            decodeBlob("", 10, 12, it, next)
        }

        // Splits a blob into length-prefixed segments and decodes each into the table, returns the next free index
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var next = start
            var index = 0
            var length = firstLength
            while (true) {
                out[next++] = decode(key, toChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return next
                // After each segment, the code of the next char gives the following segment's
                // length, and that char is skipped.
                length = blob[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character segments get an extra xor with 0x36 before decoding.
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 74
                    1 -> 58
                    2 -> 45
                    3 -> 69
                    4 -> 55
                    5 -> 81
                    else -> 54
                }
                // Each char is xored with the key xor a mask chosen by position mod 7, so index 7
                // reuses the mask of index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }
}
