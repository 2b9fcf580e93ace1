/*
 * Handles URIs that match a fixed host and path prefix by reading a feed URL from the query,
 * downloading that feed over HTTP while a progress indicator is open, and parsing it into feed
 * items. A feed holding exactly one item that some install handler supports is offered to
 * listeners through a signal. Failures at each stage are logged, and most of them also show an
 * error notification before returning. installFeedjet later installs an offered item through the
 * same first-match handler lookup. Log text, messages and the URI matching values come from a
 * string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import okhttp3.Request
import org.tinylog.kotlin.Logger

/**
 * Both handle and installFeedjet scan installHandlers in list order, so that order decides which
 * handler wins when several support the same item.
 */
class FeedjetManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader
) : ProtocolHandler, FeedjetManager {

    /**
     * Fired with the single supported feed item. Consumers subscribe through the slot from
     * getProposeInstallItem, and handle itself never installs anything.
     */
    private val emitProposeInstallItem = Signal<RemoteFeedItem>()

    override fun canHandle(uri: URI): Boolean {
        // A URI with no host gives a null host, which never equals the table entry, so that URI is
        // rejected.
        return uri.host == STRINGS[7] && uri.path.startsWith(STRINGS[35])
    }

    override suspend fun handle(uri: URI) {
        val applicationDescriptors = parseQuery(uri)
        // If the query has no feed parameter, the call returns silently, without opening a
        // progress indicator or showing a notification.
        val feedUrl = applicationDescriptors[STRINGS[28]] ?: return

        Logger.info(STRINGS[18] + feedUrl)
        val downloadSession = downloadManager.createSession()
        // The progress indicator is opened with use, so it is closed on every return path below,
        // including the early error returns.
        progressManager.createProgress(
            i18n.tr(STRINGS[27]),
            ActionProgress.ProgressType.INFERIOR,
            true)
            .use { progress ->

                val getFeedRequest = Request.Builder().get().url(feedUrl).build()

                val getFeedCall = downloadSession.httpClient.newCall(getFeedRequest)

                val getFeedResponse = getFeedCall.await()

                if (!getFeedResponse.isSuccessful) {
                    val message = getFeedResponse.message()
                    Logger.warn(STRINGS[25] + feedUrl + STRINGS[2] + message)

                    // When the response message equals one specific table entry, the notification
                    // is skipped, but the warning above is still logged.
                    if (getFeedResponse.message() != STRINGS[33]) {
                        notifications.showErrorMessage(
                            i18n.tr(STRINGS[9], getFeedResponse.message()))
                    }

                    return
                }

                Logger.debug(STRINGS[19] + feedUrl)

                // Any Throwable raised while reading or parsing is logged and reported with a
                // generic error, including one raised when use closes the stream.
                val applicationFeedResult = try {
                    getFeedResponse.body()?.byteStream()?.use { byteStream ->
                        applicationFeedJSONLoader.parse(feedUrl, byteStream)
                    }
                }
                catch (e: Throwable) {
                    val message = e.message
                    Logger.warn(STRINGS[3] + feedUrl + " " + message)
                    notifications.showErrorMessage(
                        i18n.tr(STRINGS[24]))
                    return
                }

                // The result is null when the response has no body or when the loader returns
                // null. This case is only logged, with no notification.
                if (applicationFeedResult == null) {
                    Logger.warn(STRINGS[0] + feedUrl)
                    return
                }

                val tools = applicationFeedResult.feedItems
                val size = tools.size
                Logger.info(STRINGS[17] + size + STRINGS[8] + feedUrl)

                for (application in tools) {
                    Logger.debug(application.presentableFullNameAndVersionAndBuild)
                }

                Logger.debug(STRINGS[10] + feedUrl)

                // Only a feed with exactly one item can be installed
                if (size != 1) {
                    Logger.warn(STRINGS[21])
                    notifications.showErrorMessage(
                        i18n.tr(STRINGS[20]))
                    return
                }

                val feedjetItem = tools.first()

                // The item is only proposed here, and installation waits for installFeedjet.
                for (installHandler in installHandlers) {
                    if (installHandler.isSupportedFeedjetItem(feedjetItem)) {
                        Logger.info(STRINGS[4] + feedjetItem.presentableFullNameAndVersionAndBuild)
                        emitProposeInstallItem(feedjetItem)
                        return
                    }
                }

                // Reached only when no handler supports the single item.
                Logger.warn(STRINGS[12] + feedjetItem + STRINGS[1] + feedUrl)
                notifications.showErrorMessage(
                    i18n.tr(STRINGS[32]))
            }
    }

    override suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info(STRINGS[34] + tool)
        // This uses the same first-match lookup as handle. If no handler supports the tool, the
        // method returns without installing anything or notifying the user.
        for (installHandler in installHandlers) {
            if (installHandler.isSupportedFeedjetItem(tool)) {
                installHandler.installFeedjetItem(tool)
                return
            }
        }
    }

    override fun getProposeInstallItem(): Slot<RemoteFeedItem> = emitProposeInstallItem.slot

    companion object {
        // Encoded string table; each segment is decoded with its own key
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Runs two segments back to back, and the second starts at the index where the first
         * stopped. The unchecked cast assumes that all 36 slots were filled.
         */
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(36)
            val next = decodeSegment(strings, 0, "", 26, 57)
            decodeSegment(strings, next, "", 24, 64)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Chunks follow each other; every chunk after the first is prefixed by its length as a char
        private fun decodeSegment(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            // Returns the index after the last string written, so calls can be chained. For
            // example, with firstLength 26, chars 0 to 25 form one string. The char at offset 26
            // then gives the next length n, and chars 27 to 26+n form the next string.
            var next = start
            var length = firstLength
            var offset = 0
            while (true) {
                target[next++] = decode(key, toChars(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return next
                }
                length = data[offset].code
                offset++
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR with 0x10 before decode. Longer
            // chunks are passed on unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions. For example, with key 57 the char at index 0 is XORed with 57 xor 126
                // = 71.
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 103
                    2 -> 91
                    3 -> 4
                    4 -> 64
                    5 -> 2
                    else -> 16
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
