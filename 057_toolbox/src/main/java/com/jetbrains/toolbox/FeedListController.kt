/*
 * Loads feed items and extra chunks through an ItemLoader, keeps the latest lists, and fires a
 * shared signal whenever either list changes, so observers can re-read them. refresh fetches from
 * requests built per call, while loadItems parses bundled resource files with ResponseParser and
 * replaces only the items. Getters hand out copies, so the stored lists change only by being
 * replaced. All logged text and resource or request names come from a table decoded once when the
 * companion object is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Chunk
import com.jetbrains.toolbox.model.ToolboxItem
import org.tinylog.kotlin.Logger

/**
 * Controller that loads items from the remote feed and exposes them to the application.
 */
internal class FeedListController(
    private val context: CertChainVerifier,
    private val settings: DataStore,
    private val productCode: String,
    jba: DownloadHandler,
    progressManager: Dialogs,
    private val settingsManager: SettingsManager
) : FeedListSource {
    /**
     * Fired by refresh and loadItems after the stored lists change; observers subscribe to it
     * through observeState.
     */
    private val stateFlow = Signal<Unit>()
    private val feedLoader = ItemLoader(context, settings, jba, settingsManager, progressManager)
    /**
     * Replaced wholesale rather than mutated, so the copies returned by the getters never reflect
     * later loads.
     */
    private var items = listOf<ToolboxItem>()
    private var extras = listOf<Chunk>()

    override fun getItems(): List<ToolboxItem> = items.toList()

    override fun getExtras(): List<Chunk> = extras.toList()

    override fun observeState(): Subscribable<Unit> = stateFlow.observe()

    /**
     * Returns true only when items or extras differ from the stored ones. If ErrorLogger.fatal
     * returns, an empty load still goes through the comparisons: with 3 stored items and an empty
     * result, items becomes empty, the signal fires and true is returned.
     */
    override suspend fun refresh(visibleProgress: Boolean): Boolean {
        Logger.a(strings[21])

        val loadResult = feedLoader.load(buildRequests(), visibleProgress)

        val newItems = loadResult.items
        val newExtras = loadResult.extras

        if (newItems.isEmpty() && newExtras.isEmpty()) {
            Logger.b(strings[0])
            ErrorLogger.fatal(strings[11])
        } else {
            Logger.b(strings[17] + newItems.size + strings[5] + newExtras.size + strings[12])
        }
        var updated = false
        // List equality compares elements, so reloading equal contents keeps the old list and
        // fires nothing.
        if (newItems != items) {
            items = newItems
            updated = true
        }
        if (newExtras != extras) {
            extras = newExtras
            updated = true
        }
        // Fires once even when both lists changed.
        if (updated) {
            DialogHelper.fire(stateFlow)
        }
        return updated
    }

    suspend fun loadItems() {
        Logger.a(strings[1])
        // The middle resource is read only when the extra feed is enabled; listOfNotNull drops the
        // null, giving two or three files.
        val staticFiles = listOfNotNull(strings[22], if (Settings.instance.isExtraFeedEnabled()) strings[19] else null, strings[8])
        try {
            // Items are assigned only after every file parses, with the metadata concatenated in
            // the order the files are listed.
            items = staticFiles
                .flatMap { fileName ->
                    val content = javaClass.getResourceAsStream(fileName).readAllBytes()
                    val parser = ResponseParser(context, settings)
                    val responseModel = parser.parseResponse(fileName, content)
                    responseModel.metadata
                }
                .toList()
        } catch (e: Throwable) {
            // A failure on any file abandons the whole load, keeping the previous items and
            // skipping the signal.
            Logger.error(e, strings[9])
            return
        }
        DialogHelper.fire(stateFlow)
    }

    private fun buildRequests(): List<NamedValue> {
        // The first request name is built around productCode, and the optional one is present only
        // when the extra feed is enabled.
        val requests = listOfNotNull(NamedValue(strings[3] + productCode + strings[13]), NamedValue(strings[23]),
            if (Settings.instance.isExtraFeedEnabled()) NamedValue(strings[4]) else null, NamedValue(strings[7]))
        return requests
    }

    companion object {
        private val strings: Array<String>

        /**
         * Fills 24 entries in order. Each entry's length is taken from the character just before
         * it; the first sequence is read with key 29, then a second with key 34.
         */
        init {
            // Decodes the string table used by this class, chunk by chunk
            val decryptedStrings = arrayOfNulls<String>(24)
            var targetIndex = 0
            var buffer = ""
            var bufferSize = "".length
            var chunkSize = 'C'.code
            var bufferIndex = -1
            outer@ while (true) {
                var key = 29
                bufferIndex++
                var keyPart = buffer.substring(bufferIndex, bufferIndex + chunkSize)
                var phase = -1
                while (true) {
                    val decoded = decryptString(key, decodeChars(keyPart))
                    when (phase) {
                        0 -> {
                            decryptedStrings[targetIndex++] = decoded
                            bufferIndex += chunkSize
                            if (bufferIndex < bufferSize) {
                                chunkSize = buffer[bufferIndex].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decryptedStrings[targetIndex++] = decoded
                            bufferIndex += chunkSize
                            if (bufferIndex < bufferSize) {
                                chunkSize = buffer[bufferIndex].code
                                continue@outer
                            }
                            buffer = ""
                            bufferSize = "".length
                            chunkSize = '\u0017'.code
                            bufferIndex = -1
                        }
                    }
                    key = 34
                    bufferIndex++
                    keyPart = buffer.substring(bufferIndex, bufferIndex + chunkSize)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decryptedStrings as Array<String>
        }

        /**
         * Only a one-character string gets the extra XOR with 0x24; longer strings pass through
         * unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                val n: Int = charArray[0].code
                charArray[0] = (n xor 0x24).toChar()
            }
            return charArray
        }

        /**
         * Each char is XORed with key xor a mask chosen by index mod 7, so the masks repeat every
         * seven characters; index 8 uses 127, since 8 % 7 = 1. Interning lets equal results share
         * one instance.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 127
                    2 -> 68
                    3 -> 67
                    4 -> 119
                    5 -> 125
                    else -> 36
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
