/*
 * Gathers projects from every given ProjectSource into one merged list and tells listeners when
 * that list changes. On construction, each provider's observable gets a NotificationForwarder.
 * publishState pulls all the providers' projects and merges duplicates. It sends them to the
 * settings store, filters them, marks the selected ones, attaches stored settings and resolves
 * dependencies. Only a list that differs from the current one is stored and announced through
 * stateFlow, and every run is logged with its duration and item count.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.a.W7

class ApplicationState(
    private val providers : List<ProjectSource>,
    private val settingsStore : SettingsStore2,
    private val items : AtomicReference<List<ProjectInfo>> = AtomicReference(listOf()),
    private val localEntries : AtomicReference<List<ProductDescriptor>> = AtomicReference(listOf())) {

    init {
        for (provider in providers) {
            provider.getObservable().addListener(NotificationForwarder(this))
        }
    }

    private val stateFlow = ListenerRegistry<Unit>()

    /**
     * Copies the list but not its elements, so each ProjectInfo is changed in place. An item only
     * gets settings when its named subsection in the stored state is non-empty.
     */
    private fun List<ProjectInfo>.attachDetails(): List<ProjectInfo> {
        val mapped = this.toMutableList()
        for (ref in mapped) {
            val details = settingsStore.getState().getSubsection(ref.getName())
            if (!JsonDsl.isEmpty(details))
                ref.setSettings(details)
        }
        return mapped
    }

    private fun List<ProjectInfo>.dispatchUpdate(timestamps : Map<String, Instant>) {
        settingsStore.update(ExpiryChecker(this, timestamps))
    }

    /**
     * The settings store gets the merged list before filterUpdated runs, so entries dropped by
     * that filter still go to the ExpiryChecker update. The result starts from an empty list, so
     * it holds only what assignDependencies builds from the recent items.
     */
    private fun mergeItems(items : List<ProjectInfo>, shown : Set<String>, timestamps : Map<String, Instant>) : List<ProjectInfo> {
        val scrap = items.mergeDuplicates()
        scrap.dispatchUpdate(timestamps)
        val recent = scrap.filterUpdated(timestamps).markSelected(shown).attachDetails()

        val result = emptyList<ProjectInfo>().assignDependencies(recent)
        result.handleItems()
        return result
    }

    private fun publishState(event : EventType) {
        // Start time for the logged duration: a publish that starts at 100 ms and ends at 112 ms
        // logs 12.
        val scrap = Instant.now()
        val refs = providers.flatMap { it.getProjects() }

        val result = mergeItems(
            refs,
            settingsStore.getState().getKeysStartingWith(strings[5]),
            settingsStore.getState().getTimestamps())

        // List equality compares elements, so a rebuilt list with equal items sends no
        // notification.
        if (items.get() != result) {
            items.set(result)
            stateFlow.notifyListeners()
        }

        W7.i.b("${strings[8]}${ChronoUnit.MILLIS.between(scrap, Instant.now())}${strings[2]}${result.size}${strings[4]}$event")
    }

    fun refreshAll() {
        for (provider in providers) {
            try {
                provider.refresh()
            } catch (x : Throwable) {
                W7.i.d(x, "${provider}${strings[6]}")
            }
        }
    }

    /**
     * The reference starts as an empty list and is only ever set to merge results, so the
     * assertion holds for this class.
     */
    fun getItems() : List<ProjectInfo> = this.items.get()!!

    fun findItem(entry : ProductVersion): ProjectInfo? {
        // The return inside the inline forEach leaves findItem with the first project that has any
        // matching link. If no link matches, the result is null.
        getItems().forEach { ref -> ref.getLinks().forEach { e -> if (e.matches(entry)) return ref } }
        return null
    }

    fun setLocalEntries(items : List<ProductDescriptor>) {
        // The parameter shadows the items field. Descriptors whose handle JSON is empty are
        // dropped before the comparison with the stored local entries.
        val result = items.filter { !JsonDsl.isEmpty(it.getHandle().getJson()) }
        if (localEntries.get() != result) {
            localEntries.set(result)
            publishState(EventType.LOCAL_ENTRIES_CHANGED)
        }
    }

    fun getStateFlow(): ChangeFlow<Unit> = stateFlow.getFlow()

    fun onSettingsChanged(before : SettingsStore, after : SettingsStore) {
        // Only a different section triggers a publish, so other setting changes are ignored.
        if (before.getSection() != after.getSection())
            publishState(EventType.PROJECTS_SETTINGS_CHANGED)
    }

    companion object {
        /**
         * Shared by every instance and handed out as a mutable map through getRegistry.
         */
        private val registry = mutableMapOf<String, ProductVersion>()

        @JvmStatic
        fun publish(p : ApplicationState, event : EventType) = p.publishState(event)
        fun getRegistry() = registry

        private val strings: Array<String>
        private fun decodeString(key: Int, chars: CharArray): String {
            for (cIdx in chars.indices) {
                chars[cIdx] = chars[cIdx].code.xor(
                    key xor when (cIdx % 7) {
                        0 -> 55
                        1 -> 38
                        2 -> 103
                        3 -> 35
                        4 -> 109
                        5 -> 84
                        else -> 62
                    }).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(value: String): CharArray {
            val s = value.toCharArray()
            if (s.size < 2)
                s[0] = s[0].code.xor(62).toChar()
            return s
        }

        init {
            val decoded = arrayOfNulls<String>(13)
            var count = 0

            var blob = ""
            var len = "".length
            var rl = 11
            var i = -1
            var key = 103
            var lastBlob = false
            loop@ while (true) {
                i++
                decoded[count++] = decodeString(key, toXorChars(blob.substring(i, i + rl)))
                i += rl
                if (i < len) {
                    rl = blob[i].code
                    continue@loop
                }
                if (lastBlob)
                    break@loop

                // the second table is decoded with another key
                blob = ""
                len = "".length
                rl = 4
                i = -1
                key = 51
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
