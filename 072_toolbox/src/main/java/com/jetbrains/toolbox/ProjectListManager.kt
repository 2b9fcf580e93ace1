/*
 * Holds the current project list and app contexts in atomic references and rebuilds the list when
 * providers, entries or settings change. Construction subscribes this instance to every provider's
 * task source. dispatchChange gathers every provider's subscribers, rebuilds them through
 * refreshItems, and logs the elapsed time and count. When the result differs from the stored list,
 * it stores it and notifies listeners of state. refreshItems runs the shared ProjectFilter steps
 * in a fixed order, and filterEntries and onSettingsChanged trigger rebuilds.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference

class ProjectListManager(
    private val providers: List<EventHandlerBase>,
    private val repository: SettingsManager,
    private val items: AtomicReference<List<Project>> = AtomicReference(emptyList()),
    private val entries: AtomicReference<List<AppContext>> = AtomicReference(emptyList())
) {
    companion object {
        /**
         * Fifteen entries are decoded at class load; this class reads indices 0 to 4, 10 and 11.
         */
        private val strings = decodeTable("", 5, 11, "", 14, 20)
        val projectFilter = ProjectFilter()
        /**
         * Shared with ProjectFilter.resolveSettings; nothing in this code removes entries, so a
         * resolved path stays cached.
         */
        val pathCache = mutableMapOf<String, RepoLocation>()

        // The table is a run of chunks; each chunk after the first is preceded by a char holding its length
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(
            first: String,
            firstLength: Int,
            firstKey: Int,
            second: String,
            secondLength: Int,
            secondKey: Int
        ): Array<String> {
            // Same chunk decoding as ProjectFilter's table, but with fifteen slots, a 0x6b
            // single-char xor and its own masks.
            val table = arrayOfNulls<String>(15)
            val next = decodeChunks(table, 0, first, firstLength, firstKey)
            decodeChunks(table, next, second, secondLength, secondKey)
            return table as Array<String>
        }

        private fun decodeChunks(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decodeString(key, prepareChars(source.substring(offset, offset + length)))
                offset += length
                if (offset >= source.length) {
                    return index
                }
                length = source[offset].code
                offset++
            }
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        /**
         * Same index-modulo-7 scheme with different masks; for example, index 3 is xored with 14
         * xor key.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 116
                    1 -> 85
                    2 -> 117
                    3 -> 14
                    4 -> 80
                    5 -> 110
                    else -> 107
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Kotlin initializes members in declaration order, so this block runs before stateHolder below
     * is assigned.
     */
    init {
        for (eventHandlerBase in providers) {
            eventHandlerBase.taskSource.subscribe(DartObject(this))
        }
    }

    private val stateHolder: ListenerRegistry<Unit> = ListenerRegistry()

    /**
     * Settings are replaced only by a non-empty stored payload; otherwise any settings taken from
     * a pinned task in groupByName remain.
     */
    private fun attachSettings(items: List<Project>): List<Project> {
        for (item in items) {
            val payload = repository.state.getItem(item.name)
            if (!Collections.isEmptyNode(payload)) {
                item.settings = payload
            }
        }
        return items
    }

    private fun postUpdate(items: List<Project>, map: Map<String, Instant>) {
        repository.modifyState(ExpiredEntryLambda(items, map))
    }

    /**
     * postUpdate sees every grouped project before filterUpdated drops stale ones, and stored
     * settings are attached before mergeEntries. When cdnUrl differs from entry 0, every location
     * becomes entry 10, and processAll adds links last.
     */
    private fun refreshItems(items0: List<Project>, enaled: Set<String>, timestamps: Map<String, Instant>): List<Project> {
        val byName = projectFilter.groupByName(items0)
        postUpdate(byName, timestamps)
        
        val recent = projectFilter.filterUpdated(byName, timestamps)
        val unmerged = projectFilter.markSelected(recent, enaled)
        val merged = projectFilter.mergeEntries(entries.get(), attachSettings(unmerged))
        
        if (repository.state.cdnUrl != strings[0]) {
            for (v in merged) {
                v.location = strings[10]
            }
        }
        val baked = merged
        projectFilter.processAll(baked)
        
        return baked
    }

    private fun dispatchChange(reason: ChangeType) {
        // Taken first, so the logged milliseconds cover gathering, rebuilding and notification.
        val prev = Instant.now()
        val all = mutableListOf<Project>()
        for (event in providers) {
            all.addAll(event.subscribers)
        }

        val nextItems0 = refreshItems(all, repository.state.getKeys(strings[1]), repository.state.timestamps)
        // Compared with equals; an equal rebuilt list is not stored and fires no notification.
        if (items.get() != nextItems0) {
            items.set(nextItems0)
            Cleaner.fire(stateHolder)
        }

        val target = nextItems0.size
        val time = ChronoUnit.MILLIS.between(prev, Instant.now())
        // The log line joins table entries with the duration, the count and the reason.
        W9.i.b("${strings[2]}$time${strings[11]}$target${strings[3]}$reason")
    }

    /**
     * A failure in one provider's onStart is logged and does not stop later providers; catching
     * Throwable also covers errors.
     */
    fun runProviders() {
        for (event in providers) {
            try {
                event.onStart()
            } catch (ex: Throwable) {
                W9.i.d(ex, "$event${strings[4]}")
            }
        }
    }

    /**
     * The default reference starts with an empty list.
     */
    fun getItems(): List<Project> = items.get()!!

    /**
     * Returns the first project, from one snapshot of the list, with any link whose isSameRepo
     * matches target, or null.
     */
    fun findItem(target: RepoLocation): Project? {
        val ol = getItems()
        return ol.find {
            var isMatching = false
            for (link in it.links) {
                if (link.isSameRepo(target)) {
                    isMatching = true
                    break
                }
            }
            isMatching
        }
    }

    /**
     * Keeps handlers whose metadata is not an empty node and stores the kept list when it differs
     * from the current entries, then dispatches a rebuild. An empty handlers list changes nothing.
     */
    fun filterEntries(handlers: List<AppContext>) {
        val loader = mutableListOf<AppContext>()
        for (handler in handlers) {
            if (!Collections.isEmptyNode(handler.data.metadata())) {
                loader.add(handler)
            }
            if (entries.get() != loader) {
                entries.set(loader)
                dispatchChange(ChangeType.LOCAL_ENTRIES_CHANGED)
            }
        }
    }

    val state: Observable<Unit>
        get() = stateHolder.view

    fun onSettingsChanged(previous: Settings, next: Settings) {
        // A change to items takes precedence and dispatches once, so a cdnUrl change in the same
        // update does not dispatch a second rebuild.
        if (previous.items != next.items) {
            dispatchChange(ChangeType.PROJECTS_SETTINGS_CHANGED)
            return
        }
        if (previous.cdnUrl != next.cdnUrl) {
            dispatchChange(ChangeType.THEME_CHANGED)
        }
    }
}
