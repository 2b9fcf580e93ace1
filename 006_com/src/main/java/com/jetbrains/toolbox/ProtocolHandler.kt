/*
 * Handles a protocol URL by reading one parameter from its query, downloading the JSON it points
 * to with fetchWithAuth under a progress task, and sending that JSON through ApiClient built from
 * the transport and server info. If the response holds exactly one item that an InstallerService
 * in handlers can handle, the item is pushed onto an EventChannel that getItems exposes. Every
 * failure path logs and shows an error dialog instead. handleTool takes a JsonObject directly and
 * passes the converted item to the first matching handler. Log and user-facing text comes from a
 * string table built once in the companion object.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.FeedItem2
import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Order of handlers matters: both handleUrl and handleTool take the first one whose canHandle
 * accepts the item.
 */
class ProtocolHandler(private val transport: SignatureVerifier, private val serverInfo: CapabilityRegistry, private val settingsManager: SettingsManager, private val notifier: ErrorReporter2, private val handlers: List<InstallerService>, private val dialogs: Notifier) {
    private val stateHolder = EventChannel<FeedItem2>()

    suspend fun handleUrl(protocolUrl: String) {
        // Returns silently when the query lacks the parameter, before any task is started.
        val url = UrlUtils.parseQuery(URI(protocolUrl))[s0[1]] ?: return
        Logger.info(s0[30] + url)
        val client = HttpFetcher(settingsManager)
        val task = notifier.startTask(i18n.tr(s0[10]), Priority.INFERIOR, true)
        try {
            val downloadResult = client.fetchWithAuth(url, null, 1048576L, task)
            val fetchResult = downloadResult.first
            val downloadedJsonString = downloadResult.second
            when (fetchResult) {
                is DownloadSuccess -> {
                    Logger.a(s0[27] + url + s0[21] + fetchResult.detail())
                }

                is Cancelled -> {
                    // Cancellation returns without a dialog, and the finally block still finishes
                    // the task.
                    return
                }
                is DownloadError -> {
                    Logger.b(s0[26] + url + fetchResult.detail())
                    val errorMsg = i18n.tr(s0[25], fetchResult.detail())
                    dialogs.showError(errorMsg)
                    return
                }
                is InvalidResult -> throw IllegalStateException(s0[18] + fetchResult)
            }
            // Any Throwable from sendPayload, cancellation included, becomes a logged error and a
            // dialog.
            val responseData: ResponseData = try {
                ApiClient(transport, serverInfo).sendPayload(url, downloadedJsonString)
            } catch (exception: Throwable) {
                val errorMsg = s0[7] + url + ' ' + exception.message
                Logger.b(errorMsg)
                dialogs.showError(i18n.tr(s0[19]))
                return
            }
            val toolsCount = responseData.items().size
            Logger.info(s0[3] + toolsCount + s0[4] + url)
            responseData.items().forEach { Logger.a(it.summary()) }
            Logger.a(s0[22] + url)
            // Both zero items and several items are rejected here, so single() below cannot throw.
            if (toolsCount != 1) {
                val errorMsg = s0[11]
                Logger.b(errorMsg)
                dialogs.showError(i18n.tr(s0[23]))
                return
            }
            val foundItem = responseData.items().single()
            val foundInstaller = handlers.firstOrNull { it.canHandle(foundItem) }
            if (foundInstaller != null) {
                Logger.info(s0[31] + foundItem.summary())
                // The item is only sent here, not handled; collectors of getItems decide what to
                // do with it.
                stateHolder.send(foundItem)
            } else {
                val errorMsg = s0[24] + foundItem.name()
                Logger.b(errorMsg)
                val errorMsgUserFriendly = i18n.tr(s0[13])
                dialogs.showError(errorMsgUserFriendly)
            }
        } finally {
            // Runs on every exit path once the task exists, including each early return above.
            task.finish()
        }
    }

    suspend fun handleTool(tool: JsonObject) {
        // A null result from toFeedItem is logged and the tool is ignored.
        val item = tool.toFeedItem()
        if (item == null) {
            Logger.c(s0[29] + tool)
            return
        }
        Logger.info(s0[5] + item.name())
        // If no handler matches, nothing happens and nothing more is logged.
        handlers.firstOrNull { it.canHandle(item) }?.handle(item)
    }

    fun getItems() = stateHolder.events()

    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val s0: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // The cast at the end assumes the two blobs together fill all 32 slots.
            val table = arrayOfNulls<String>(32)
            var count = 0
            var blob = ""
            var length = blob.length
            var segmentLength = '\n'.code
            var index = -1
            var key = 17
            var lastBlob = false
            while (true) {
                index++
                table[count++] = decodeString(key, toChars(blob.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    // Each following segment's length is the char code that comes right after the
                    // previous segment.
                    segmentLength = blob[index].code
                    continue
                }
                if (lastBlob) break
                // The remaining entries come from a second blob with its own key.
                blob = ""
                length = blob.length
                segmentLength = '\u001c'.code
                index = -1
                key = 31
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-char segment gets an extra XOR with 0x79 before the general pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles over seven values by position and is combined with the blob key;
                // for example, key 17 at position 0 gives 17 xor 76 = 93.
                val mask = when (i % 7) {
                    0 -> 76
                    1 -> 52
                    2 -> 36
                    3 -> 125
                    4 -> 15
                    5 -> 90
                    else -> 121
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
