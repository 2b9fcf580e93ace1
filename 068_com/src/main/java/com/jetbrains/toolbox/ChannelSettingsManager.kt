/*
 * Keeps per-channel settings in an in-memory map, filling entries on first load from a settings
 * file in the channel directory or from defaults built for the application type. Saving serializes
 * the settings and compares the result with the file's current text. Only changed settings update
 * the cache, overwrite the file and emit an event on a shared flow. Load, save and uninstall all
 * take one mutex around the map, and uninstall drops the cached entry so the next load computes it
 * again. Log messages and the file name come from a string table built once in the companion
 * object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.io.readText
import kotlin.io.writeText

class ChannelSettingsManager : ApplicationHandler(), ChannelSettingsManagerBase {
    override fun getName() =
        strings[2]

    private val mySettingsLock = Mutex()
    /**
     * Values are nullable, but computeIfAbsent records nothing when its function returns null, so
     * a failed load is not cached and is retried on the next call.
     */
    private val mySettings: MutableMap<ApplicationIdAndChannel, ChannelSettings?> = LinkedHashMap()

    /**
     * No replay is configured, so only collectors subscribed at emit time see an event; the public
     * view conflates, letting slow collectors skip intermediate events.
     */
    private val myChannelSettingsUpdated = MutableSharedFlow<Unit>()

    /**
     * Emits an event whenever any application settings are changed.
     */
    val channelSettingsUpdated: Flow<Unit> = myChannelSettingsUpdated.asSharedFlow().conflate()

    /**
     * If channel settings were previously saved, it will return them.
     * Otherwise, a fresh set of default settings is built using the strategy appropriate for the [channel]
     */
    override suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings? = mySettingsLock.withLock {
        mySettings.computeIfAbsent(channel.toApplicationIdAndChannel()) {
            try {
                val settingsFile = getSettingsFile(channel)
                if (settingsFile.exists()) {
                    // Any read or parse failure lands in the catch below rather than propagating.
                    SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
                } else {
                    // With no file, defaults come from an UpdateFilter for the channel's
                    // application type; this value is cached but not written to disk until a save.
                    ChannelSettings(UpdateFilter(channel.applicationType))
                }
            } catch (throwable: Throwable) {
                // Catches every Throwable, logs it and yields null, which leaves the map
                // unchanged.
                Logger.warn(strings[10] + throwable.message)
                null
            }
        }
    }

    /**
     * Persists the given [settings] if they were changed
     * and notifies the [channelSettingsUpdated] listeners about the change
     */
    override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) {
        mySettingsLock.withLock {
            if (settings == null) {
                Logger.error(strings[11])
                return
            }

            // Detected channels are never persisted; the call logs and returns without touching
            // cache or disk.
            if (item.isDetected()) {
                Logger.error(strings[9])
                return
            }

            val settingsFile = getSettingsFile(item)
            // A missing file is compared as fallback text from the string table, so the first save
            // normally differs and gets written.
            val oldSettings = if (settingsFile.exists()) settingsFile.readText() else strings[7]
            val newSettings = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

            // The comparison is on exact text, so a file with the same values but different
            // formatting than diskWriter produces still counts as changed and is rewritten.
            if (oldSettings == newSettings) return

            // Reflect the new settings in the local cache
            mySettings[item.toApplicationIdAndChannel()] = settings

            try {
                settingsFile.writeText(newSettings)

                Logger.info(strings[12] + settingsFile.canonicalPath)
                Logger.info(strings[15] + oldSettings + strings[5] + newSettings + strings[8])

                // The event is emitted only after the write succeeds; a failed write still leaves
                // the new settings in the cache.
                myChannelSettingsUpdated.emit(Unit)
            } catch (e: Throwable) {
                // Errors are logged and swallowed, so callers cannot tell whether the write
                // happened.
                Logger.error(e, strings[4])
            }
        }
    }


    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        mySettingsLock.withLock {
            mySettings.remove(item.channel.toApplicationIdAndChannel())
        }
    }


    private fun getSettingsFile(item: LocalChannel): File = File(item.channelDirectory, strings[13])

    companion object {
        // Built once when the companion object initializes, before any member reads strings.
        private val strings: Array<String> = buildStringTable()

        // Builds the string table from its encoded form
        private fun buildStringTable(): Array<String> {
            val table = arrayOfNulls<String>(16)
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '/'.code
            var pos = -1
            outer@ while (true) {
                // Chunks read on this path use key 39, while the inner loop switches to key 61;
                // the character after each chunk gives the next chunk's length.
                var key = 39
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toChars(chunk))
                    if (stage == 0) {
                        table[index++] = decoded
                        pos += chunkLength
                        // After a key-61 chunk, running out of data ends the build and returns the
                        // table.
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            return table as Array<String>
                        }
                    } else {
                        table[index++] = decoded
                        pos += chunkLength
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = '/'.code
                        pos = -1
                    }
                    key = 61
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk has its lowest bit flipped before the XOR pass.
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with key xor a mask that repeats every seven positions;
                // for key 39 at position 0 that is 39 xor 71 = 96.
                val mask = when (i % 7) {
                    0 -> 71
                    1 -> 49
                    2 -> 99
                    3 -> 61
                    4 -> 92
                    5 -> 6
                    else -> 1
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
