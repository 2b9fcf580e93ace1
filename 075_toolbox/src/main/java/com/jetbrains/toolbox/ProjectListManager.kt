/*
 * Keeps one cached list of projects merged from several providers and notifies listeners when it
 * changes. Provider, local-entry and settings changes all run dispatchChange, which flattens every
 * provider's projects, runs them through the shared processor pipeline with persisted timestamps
 * and open keys, and stores the result. Callbacks are registered at construction, so the refreshes
 * in startAll normally trigger the first merge.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference

class ProjectListManager(
    private val providers: List<ProjectListProvider>,
    private val repository: PersistentState,
    private val cachedProjects: AtomicReference<List<ProjectInfo>> = AtomicReference(emptyList()),
    private val localEntries: AtomicReference<List<Installation>> = AtomicReference(emptyList())
) {

    /**
     * Listeners subscribe through getStateFlow; the notification carries no payload, so they
     * re-read getProjects.
     */
    private val stateFlow = ListenerRegistry<Unit>()

    init {
        providers.forEach { provider ->
            provider.changes.addCallback {
                dispatchChange(it)
            }
        }
    }

    fun getStateFlow() = stateFlow.getFlow()

    fun startAll() {
        // A failing provider is logged and skipped so the remaining providers still refresh.
        providers.forEach { provider ->
            try {
                provider.refresh()
            } catch (e: Throwable) {
                W7.i.d(e, "$provider${strings[0]}")
            }
        }
    }

    /**
     * Returns the last merged snapshot; it stays empty until the first dispatchChange.
     */
    fun getProjects(): List<ProjectInfo> = cachedProjects.get()!!

    fun findProject(state: VcsRepository) =
        getProjects().firstOrNull { it.links.any { projectState -> projectState.matches(state) } }

    fun setLocalEntries(entries : List<Installation>) {
        // Keeps installations whose source has non-empty properties, and dispatches only when that
        // filtered list differs from the stored one.
        val withInfo = entries.filter { obj -> obj.source.properties.isNullOrEmpty().not() }
        if (localEntries.get() != withInfo) {
            localEntries.set(withInfo)
            dispatchChange(Change.LOCAL_ENTRIES_CHANGED)
        }
    }

    fun onSettingsChanged(previous: ServiceState, new: ServiceState) {
        // Only the extra field is compared; other setting differences trigger no recompute.
        if (previous.extra != new.extra) {
            dispatchChange(Change.PROJECTS_SETTINGS_CHANGED)
        }
    }

    /**
     * Mutates the same project objects: each one whose name has a non-empty persisted group gets
     * that group set on it.
     */
    private fun attachStates(items: List<ProjectInfo>) = items.toMutableList().apply {
        forEach {
            val items = repository.state.getGroup(it.name)
            if (items.isNullOrEmpty().not()) {
                it.set(items)
            }
        }
    }

    /**
     * Persists exactly the projects that filterUpdated will drop, those whose stored timestamp is
     * at or after their own. Example: stored 10:00 with project 10:00 is recorded, project 10:05
     * is not; an absent name compares against Instant.MIN.
     */
    private fun dispatchUpdate(items: List<ProjectInfo>, timestamps: Map<String, Instant>) {
        repository.modifyState {
            it.copy(
                shortCircuitTimestamps = items.filter { item ->
                    timestamps.getOrDefault(item.name, Instant.MIN) >= item.timestamp
                }.associate { project ->
                    project.name to project.timestamp
                }
            )
        }
    }

    private fun mergeProjects(all: List<ProjectInfo>, current: Set<String>, timestamps: Map<String, Instant>): List<ProjectInfo> {
        val deduplicated = processor.deduplicate(all)

        dispatchUpdate(deduplicated, timestamps)

        // filterUpdated runs before markSelected, so only changed projects get open flags, groups,
        // entries and finally links from applyStates.
        val marked = processor.attachEntries(
            emptyList(),
            attachStates(
                processor.markSelected(
                    processor.filterUpdated(
                        deduplicated,
                        timestamps
                    ), current
                )
            )
        )

        processor.applyStates(marked)
        return marked
    }

    private fun dispatchChange(change: Change) {
        val timer = Instant.now()
        // The list is rebuilt from scratch on every call; change only appears in the log line.
        val all = providers.flatMap { provider -> provider.projects }

        val merged = mergeProjects(
            all,
            repository.state.listKeys(strings[11]),
            repository.state.timestamps
        )

        // List equality keeps identical recomputations from notifying anyone.
        if (cachedProjects.get() != merged) {
            cachedProjects.set(merged)
            stateFlow.dispatchChangeNotification()
        }

        W7.i.b("${strings[3]}${ChronoUnit.MILLIS.between(timer, Instant.now())}${strings[6]}${merged.size}${strings[10]}$change")
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        /**
         * Shared with ProjectListProcessor; stateByPath caches resolved repositories by absolute
         * manifest path for the process lifetime.
         */
        val processor = ProjectListProcessor()
        internal val stateByPath = mutableMapOf<String, VcsRepository>()

        // Each literal packs several parts; every part after the first is preceded by a char holding its length
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(13)
            var index = 0
            // Slots fill consecutively across both literals; after each part, one char's code
            // gives the next part's length.
            for ((packed, firstLength, key) in listOf(Triple("", 24, 88), Triple("", 8, 93))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    result[index++] = decodeChars(key, toChars(packed.substring(offset, offset + length)))
                    offset += length
                    if (offset >= packed.length) break
                    length = packed[offset].code
                    offset++
                }
            }
            return result as Array<String>
        }

        private fun toChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // One-char parts get an extra xor with 0x1a.
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is xored with key xor a mask cycling every 7 positions, e.g. key 88 at
                // i = 8 uses 88 xor 62 = 102.
                val mask = when (i % 7) {
                    0 -> 29
                    1 -> 62
                    2 -> 32
                    3 -> 47
                    4 -> 101
                    5 -> 63
                    else -> 26
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
