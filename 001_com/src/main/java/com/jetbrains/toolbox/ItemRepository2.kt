/*
 * Holds the current app descriptors and patch entries and signals each change on a Unit state
 * stream. The lists are filled either from bundled resources by loadResources or from remote feeds
 * by refresh, which sends the payloads built in createTasks to a FeedLoader. Callers read copies
 * through getItems and getFilters and collect getStateFlow to learn when to read again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo
import org.tinylog.kotlin.Logger

class ItemRepository2(private val context: CertificateVerifier,
                      private val settingsSource: CapabilityFilter,
                      private val userId: String,
                      jba: InstallerHandler,
                      progressManager: RefreshManager,
                      private val settingsManager: SettingsManager) : FeedSource {

    companion object {
        /**
         * Decoded once when the class loads, then read at fixed indexes by refresh, loadResources
         * and createTasks.
         */
        private val strings: Array<String>

        init {
            // The table is stored in two encoded parts; every chunk is prefixed by its length.
            val table = arrayOfNulls<String>(24)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 'P'.code
            var position = -1
            var seed = 31
            var secondPart = false
            // Each pass decodes one length-prefixed chunk into the next slot. After the first part
            // runs out, the data, first length and seed switch once, and the second part ends the
            // loop.
            while (true) {
                position++
                val chunkText = data.substring(position, position + chunk)
                table[count++] = decode(seed, prepare(chunkText))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = '\u001f'.code
                position = -1
                seed = 17
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = table as Array<String>
            strings = decoded
        }

        /**
         * A single-character chunk gets an extra XOR with a fixed constant before decode runs.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the seed combined with a mask that repeats every seven
         * positions, so index 7 reuses the mask of index 0, and then interns the result.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 80
                    1 -> 27
                    2 -> 24
                    3 -> 119
                    4 -> 16
                    5 -> 31
                    else -> 86
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    private val stateFlow = StateHolder<Unit>()
    private var items: List<AppDescriptor> = emptyList()
    private var actions: List<PatchInfo> = emptyList()
    /**
     * Built once at construction, and the only user of jba and progressManager.
     */
    private val feedController = FeedLoader(context, settingsSource, jba, settingsManager, progressManager)


    /**
     * Returns a copy, so callers never hold the list that refresh later replaces.
     */
    override fun getItems(): List<AppDescriptor> {
        return items.toList()
    }

    override fun getFilters(): List<PatchInfo> {
        return actions.toList()
    }

    override fun getStateFlow(): StateStream<Unit> = stateFlow.emitter


    /**
     * Returns true only when items or actions changed. A load that yields neither ends in
     * ErrorThrower.throwWithCause instead of returning.
     */
    override suspend fun refresh(visibleProgress: Boolean): Boolean {
        Logger.a(strings[20])
        val allFeeds = createTasks()
        val result = feedController.loadFeeds(allFeeds, visibleProgress)
        val newItems = result.services
        val newActions = result.modules
        if (newItems.isEmpty() && newActions.isEmpty()) {
            Logger.b(strings[8])
            ErrorThrower.throwWithCause(strings[18])
        } else {
            Logger.b(strings[3] + newItems.size + strings[7] + newActions.size + strings[16])
            var emit = false
            // Lists compare by content, so an identical reload keeps the old lists and emits
            // nothing. If only actions change, one emit still happens and the method returns true.
            if (newItems != items) {
                items = newItems
                emit = true
            }
            if (newActions != actions) {
                actions = newActions
                emit = true
            }

            if (emit) {
                stateFlow.emitUnit()
            }
            return emit
        }
    }

    /**
     * Replaces only items, never actions. The middle resource is read only while the lazy setting
     * is enabled.
     */
    suspend fun loadResources() {
        Logger.a(strings[14])
        val values = listOfNotNull(
            strings[21],
            if (Settings.instance.isEnabledLazy()) strings[22] else null,
            strings[6]
        )
        try {
            items = values.flatMap { resource ->
                val data = javaClass.getResourceAsStream(resource).readAllBytes()
                FeedParser(context, settingsSource).parse(resource, data).descriptors
            }.toList()
        } catch (e: Throwable) {
            Logger.error(e, strings[11])
            return
        }
        stateFlow.emitUnit()
    }

    /**
     * Builds three or four payloads in this order, with the third only when the lazy setting is
     * on. The first payload puts userId between two table strings.
     */
    private fun createTasks(): List<NamedPayload> {
        return listOfNotNull(
            NamedPayload(strings[0] + userId + strings[10]),
            NamedPayload(strings[9]),
            if (Settings.instance.isEnabledLazy()) NamedPayload(strings[12]) else null,
            NamedPayload(strings[17])
        )
    }

}
