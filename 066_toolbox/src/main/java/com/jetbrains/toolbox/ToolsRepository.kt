/*
 * Holds the current tool and service lists and signals listeners through a Unit event channel when
 * they change. refresh fetches both lists via FeedLoader, replaces each only when it differs, and
 * emits one event if either changed; loadTools fills tools from bundled resources instead. Both
 * getters return copies, so callers cannot alter the held lists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.Defaults2

import org.tinylog.kotlin.Logger

class ToolsRepository(
    private val settingsHolder: CertChainVerifier,
    private val toolboxContext: RequirementsResolver,
    private val toolboxId: String,
    jba: AuthManager2,
    progressManager: Notifier,
    private val settings: SettingsManager,
) : CacheManager {

    /**
     * Events carry no data, so listeners must reread tools and services after one arrives.
     */
    private val stateChannel = EventChannel<Unit>()
    private val updater = FeedLoader(settingsHolder, toolboxContext, jba, settings, progressManager)

    override var tools = listOf<Defaults2>()
        get() = field.toList()
        private set

    override var services = listOf<BuildPatch>()
        get() = field.toList()
        private set

    override val stateFlow: EventStream<Unit>
        get() = stateChannel.asStream()

    override suspend fun refresh(visibleProgress: Boolean): Boolean {
        Logger.a(strings[7])
        val (newTools, newServices) = updater.fetchFeeds(buildDescriptors(), visibleProgress)
        // Two empty feeds go to raiseError before any held state is touched.
        if (newTools.isEmpty() && newServices.isEmpty()) {
            Logger.b(strings[14])
            raiseError(strings[6])
        }
        Logger.b("${strings[17]}${newTools.size}${strings[20]}${newServices.size}${strings[11]}")
        var changed = false
        // List equality is structural, so an identical refetch keeps the old list and triggers no
        // event.
        if (newTools != tools) {
            tools = newTools
            changed = true
        }
        if (newServices != services) {
            services = newServices
            changed = true
        }
        // Only one event is emitted even when both lists changed.
        if (changed) {
            emitChange(stateChannel)
        }
        return changed
    }

    suspend fun loadTools() {
        Logger.a(strings[23])
        // listOfNotNull drops the WSL-only entry when isLazyWsl is false, leaving two files, read
        // in this order.
        val bundledFiles = listOfNotNull(
            strings[13],
            if (OsType.isLazyWsl()) strings[9] else null,
            strings[2],
        )
        // tools is assigned only after every file loads, so any failure keeps the previous list
        // and emits no event.
        try {
            val loader = mutableListOf<Defaults2>()
            for (file in bundledFiles) {
                val bytes = javaClass.getResourceAsStream(file).readAllBytes()
                val response = JsonResponseLoader(settingsHolder, toolboxContext).load(file, bytes)
                loader.addAll(response.toolEntries)
            }
            tools = loader.toList()
        } catch (throwable: Throwable) {
            Logger.error(throwable, strings[15])
            return
        }
        emitChange(stateChannel)
    }

    private fun buildDescriptors(): List<NamedPayload> {
        // The first descriptor embeds toolboxId, and the third exists only under lazy WSL.
        return listOfNotNull(
            NamedPayload("${strings[0]}$toolboxId${strings[22]}"),
            NamedPayload(strings[19]),
            if (OsType.isLazyWsl()) NamedPayload(strings[3]) else null,
            NamedPayload(strings[8]),
        )
    }

    private companion object {
        /**
         * Holds 24 entries, decoded when the companion object initialises.
         */
        private val strings: Array<String> = decodeStrings()

        // Splits each packed segment into length-prefixed chunks and decodes them with the segment key.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(24)
            var count = 0
            for ((packed, key, firstLength) in listOf(Triple("", 49, 80), Triple("", 79, 24))) {
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, toMaskedChars(packed.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= packed.length) break
                    chunkLength = packed[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get this extra XOR before the shared decode step.
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 49, position 3 uses salt 120, giving a mask of 49 xor 120 = 73.
                val salt = when (index % 7) {
                    0 -> 102
                    1 -> 32
                    2 -> 28
                    3 -> 120
                    4 -> 30
                    5 -> 63
                    else -> 118
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
