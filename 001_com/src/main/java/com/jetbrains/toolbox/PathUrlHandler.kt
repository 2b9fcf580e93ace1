/*
 * Handles a protocol URL by reading one query parameter as the location of a JSON document,
 * downloading it (capped at 1 MiB) under an indeterminate task, parsing it into a payload and
 * requiring exactly one link in it. The first handler in handlers that accepts that link causes
 * the item to be published through toolFlow, which callers observe via tools. dispatchTool instead
 * maps a JsonObject to an item and passes it to the first accepting handler's acceptsSuspend. All
 * log and user-facing messages are looked up by index in a string table that the companion builds
 * once.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppDescriptor
import java.net.URI
import org.tinylog.kotlin.Logger

internal class PathUrlHandler(
    private val config: CertificateVerifier,
    private val fileSystem: CapabilityFilter,
    private val settingsManager: SettingsManager,
    private val dialogs: RefreshManager,
    private val handlers: List<FeedItemFilter>,
    private val notifier: Notifier
) {
    
    suspend fun handleProtocolUrl(protocolUrl: String) {
        // When flags are present, the loops below stop after their first pass
        val flags = ControlFlags.current()
        // A URL without the expected query parameter returns here, before any task is created,
        // logging or warning nothing.
        val jsonUrl = FileUtils2.parseQuery(URI(protocolUrl))[strings[27]] ?: return

        Logger.info(strings[29] + jsonUrl)
        val downloader = HttpDownloader(settingsManager)

        val task = getI18n().tr(strings[19])

        // The finally block awaits completion of the task on every exit path, including the early
        // returns and the error thrown for Disabled.
        dialogs.addTaskNamed(task, TaskStatus.INFERIOR, isInderminate = true).let {
            try {
                
                // 1048576 bytes is 1 MiB, the largest document accepted.
                val (result, content) = downloader.downloadFile(jsonUrl, null, maxSize = 1048576L, task = it)
                when (result) {
                    is DownloadResult.NotConfigured -> return
                    is DownloadResult.Disabled -> error(strings[5] + result)
                    is DownloadResult.Failure -> {
                        Logger.b(strings[17] + jsonUrl + result.message)
                        notifier.warn(getI18n().tr(strings[28], result.message))
                        return
                    }

                    is DownloadResult.Success -> Logger.a(strings[0] + jsonUrl + strings[31] + result.host)
                }

                val payload = try {
                    PayloadParser(config, fileSystem).parse(jsonUrl, content)
                } catch (t: Throwable) {
                    Logger.b(strings[1] + jsonUrl + " " + t.message)
                    notifier.warn(getI18n().tr(strings[2]))
                    return
                }
                val count = payload.links.size
                Logger.info(strings[13] + count + strings[25] + jsonUrl)
                for (item in payload.links) {
                    Logger.a(item.fullTitle)
                    if (flags != null) break
                }
                Logger.a(strings[8] + jsonUrl)
                // Both zero links and several links are rejected, so only a payload with exactly
                // one link proceeds.
                if (count != 1) {
                    Logger.b(strings[26])
                    notifier.warn(getI18n().tr(strings[16]))
                    return
                }

                val item = payload.links.first()
                // Handlers are tried in list order. The first one that accepts only decides
                // whether the item is emitted to toolFlow; the handler itself is not invoked.
                for (mutatedItem in handlers) {
                    if (mutatedItem.accepts(item)) {
                        Logger.info(strings[10] + item.fullTitle)
                        toolFlow.dispatch(item)
                        return
                    }
                    if (flags != null) break
                }
                // Reached only when no handler accepts the item, or when flags cut the loop short
                // after the first handler.
                Logger.b(strings[12] + item.toJsonString())
                notifier.warn(getI18n().tr(strings[4]))
            } finally {
                
                it.awaitCompletion()
            }
        }
    }
    
    suspend fun dispatchTool(tool: JsonObject) {
        val flags = ControlFlags.current()
        val mutatedToolItem = ItemMapper.parseRemoteItem(tool)
        // An object that cannot be mapped to an item is logged and dropped without notifying the
        // user.
        if (mutatedToolItem == null) {
            Logger.c(strings[18] + tool)
            return
        }
        Logger.info(strings[6] + mutatedToolItem.toJsonString())
        // If no handler accepts the item, the method returns without any log or warning.
        for (handler in handlers) {
            if (handler.accepts(mutatedToolItem)) {
                handler.acceptsSuspend(mutatedToolItem)
                return
            }
            if (flags != null) {
                break
            }
        }
    }
    
    /**
     * The property initializer runs during construction, so toolFlow exists before either method
     * can emit to it.
     */
    private val toolFlow = StateHolder<AppDescriptor>()
    
    val tools: StateStream<AppDescriptor>
        get() = toolFlow.emitter

    companion object {
        private val strings: Array<String> = buildStrings()

        // XORs each char with the key and a 7-step pattern
        private fun pack1(key: Int, codeChars: CharArray): String {
            for (index in codeChars.indices) {
                val codeChar: Char = codeChars[index]
                val value = arrayOf(
                        62, 29, 106, 46, 71, 86, 118
                )[index % 7]
                // Each char is XORed with key XOR pattern[index % 7]. For example, with key 63 at
                // index 8 the mask is 63 xor 29 = 34.
                codeChars[index] = (codeChar.code xor (key xor value)).toChar()
            }
            return codeChars.concatToString().intern()
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A single-char chunk is XORed with 0x76 before pack1 applies its own mask.
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        // Decodes the string table from length-prefixed chunks
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // There are 32 slots, filled in the order in which the chunks are decoded.
            val array = arrayOfNulls<String>(30 + 2)
            var index = 0
            var data = ""
            var dataLength = "".length
            // Each chunk's length is read from the char just before it; the first chunk uses 15.
            var chunkLength = 15
            var idx = -1

            outer@ while (true) {
                var key = 63
                idx++
                var chunk = data.substring(idx, idx + chunkLength)
                var stage = -1

                while (true) {
                    val decoded = pack1(key, prepareChars(chunk))
                    // The first chunk of a pass is decoded with key 63 and the following one with
                    // key 76. When the data is exhausted at that stage, the filled table is
                    // returned.
                    if (stage == 0) {
                        array[index++] = decoded
                        idx += chunkLength
                        if (idx < dataLength) {
                            chunkLength = data[idx].code
                        } else {
                            return array as Array<String>
                        }
                    } else {
                        array[index++] = decoded
                        idx += chunkLength
                        if (idx < dataLength) {
                            chunkLength = data[idx].code
                            continue@outer
                        }
                        // When the data ends on a key-63 chunk, the state is reset so that
                        // decoding continues over the next data segment.
                        data = ""
                        dataLength = "".length
                        chunkLength = 15
                        idx = -1
                    }
                    key = 76
                    idx++
                    chunk = data.substring(idx, idx + chunkLength)
                    stage = 0
                }
            }
        }
    }
    
}
