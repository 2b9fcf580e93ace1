/*
 * Handles login links and incoming tool descriptions by turning them into ToolboxItem values.
 * handleUrl reads one query parameter from the link, downloads that URL and parses the response
 * with ResponseParser. If the response holds exactly one tool and some installer accepts it,
 * handleUrl emits the tool to the signal exposed as tools. handleTool converts a JsonObject and
 * passes it directly to the first installer that accepts it. Every log and dialog text comes from
 * a string table that the companion decodes once.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.ToolboxItem
import org.tinylog.kotlin.Logger
import java.net.URI

class LoginHandler(
    private val configStore: CertChainVerifier,
    private val dataStore: DataStore,
    private val settingsManager: SettingsManager,
    private val dialogs: Dialogs,
    private val installers: List<FeedItemHandler>,
    private val notifier: Notifier
) {

    /**
     * Receives only tools that passed every check in handleUrl. Callers observe them through
     * tools.
     */
    private val toolRepository: Signal<ToolboxItem> = Signal()

    /**
     * Returns without any dialog or notification when the query lacks the parameter named by
     * strings[18].
     */
    suspend fun handleUrl(protocolUrl: String) {
        val query = URI(protocolUrl).parseQuery()
        val remoteUrl = query[strings[18]] ?: return
        Logger.info(strings[14] + remoteUrl)

        val downloader = HttpDownloader(settingsManager)
        // The dialog opens before the try, so the finally block closes it on every return and on
        // any exception.
        val progress = dialogs.showProgress(i18n.tr(strings[23]), ProgressMode.INFERIOR, true)
        try {

            val (result, body) = downloader.fetchBytes(
                remoteUrl,
                etag = null,
                requestTimeout = 1024 * 1024L,
                progress
            )

            // ErrorResult notifies the user and stops. WarningResult goes on to parsing.
            // ErrorResult2 throws IllegalStateException through error().
            when (result) {
                is DownloadResult.SuccessResult -> return
                is DownloadResult.ErrorResult -> {
                    Logger.b(strings[19] + remoteUrl + result.message)
                    notifier.show(i18n.tr(strings[2], result.message))
                    return
                }
                is DownloadResult.WarningResult -> Logger.a(strings[11] + remoteUrl + strings[3] + result.message)
                is DownloadResult.ErrorResult2 -> error(strings[21] + result)
            }

            // Any Throwable from parsing is caught, shown as a notification, and ends the
            // handling.
            val userResponse = try {
                ResponseParser(configStore, dataStore).parseResponse(remoteUrl, body)
            } catch (err: Throwable) {
                Logger.b(strings[22] + remoteUrl + " " + err.message)
                notifier.show(i18n.tr(strings[0]))
                return
            }

            val userResponseTools = userResponse.tools.size
            Logger.info(strings[1] + userResponseTools + strings[31] + remoteUrl)
            userResponse.tools.onEach { Logger.a(it.id) }

            Logger.a(strings[7] + remoteUrl)

            // Zero tools and two or more tools both stop here, so single() below always finds
            // exactly one item.
            if (userResponseTools != 1) {
                Logger.b(strings[5])
                notifier.show(i18n.tr(strings[12]))
                return
            }

            val toolItem = userResponse.tools.single()
            // Installers are tried in list order, so the earliest one that accepts the item wins.
            val processor = installers.firstOrNull { it.accepts(toolItem) }

            if (processor == null) {
                Logger.b(strings[24] + toolItem.name)
                notifier.show(i18n.tr(strings[30]))
                return
            }

            Logger.info(strings[15] + toolItem.id)

            // The matched processor is not called here. Only the item goes out to subscribers of
            // tools.
            toolRepository.emit(toolItem)

        } finally {
            progress.finish()
        }
    }

    /**
     * A null conversion or a missing installer ends the call without notifying the user.
     */
    suspend fun handleTool(tool: JsonObject) {
        val toolboxItem = Converters.toToolboxItem(tool)
        if (toolboxItem == null) {
            Logger.c(strings[26] + tool)
            return
        }
        Logger.info(strings[10] + toolboxItem.name)

        val handler = installers.firstOrNull { it.accepts(toolboxItem) }

        handler?.process(toolboxItem)
    }

    val tools: Subscribable<ToolboxItem>
        get() = toolRepository.asSubscribable()

    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String>

        // Reads chunks from the blob, starting with the given first length. Each later chunk takes
        // its length from the character before it, and the index keeps counting across both
        // passes. After the first blob runs out, a second pass starts with its own blob, length
        // and key, and lastPass ends the loop after it.
        init {
            val decoded = arrayOfNulls<String>(32)
            var index = 0
            var blob = ""
            var length = blob.length
            var chunkLength = '\u001f'.code
            var offset = -1
            var key = 45
            var lastPass = false
            while (true) {
                offset++
                decoded[index++] = decode(key, prepare(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // each following chunk is prefixed by its length
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastPass) {
                    break
                }
                blob = ""
                length = blob.length
                chunkLength = '\u001d'.code
                offset = -1
                key = 27
                lastPass = true
            }
            // The cast relies on the two passes filling all 32 slots.
            strings = decoded as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 0x2d.
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        // The mask for position i is the key XOR the constant for i % 7. For example, with key 45,
        // position 8 uses 91, giving mask 118.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 79
                    1 -> 91
                    2 -> 87
                    3 -> 97
                    4 -> 89
                    5 -> 55
                    else -> 45
                })).toChar()
            }
            return String(chars).intern()
        }
    }
}
