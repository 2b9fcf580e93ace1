/*
 * Assembles one EntryCollection snapshot of item states, update channels and project entries from
 * product descriptors, app infos and projects. build runs fixed stages in order: it creates an
 * item for each product that no existing item accepts, loads each item's stored template and
 * per-factory custom data, spreads app infos across items and channels, attaches sources, assigns
 * matching previous descriptors and wraps projects. Each list is then prepared and sorted. The
 * lock and the primed flag persist across builds, so only one item over this builder's lifetime
 * gets its sources refreshed.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Builds an [EntryCollection] from products, apps and projects.
 */
class StateBuilder(
    /** Registry used to resolve item indices. */
    private val registry: UpdateContext,
    /** Store that loads and consumes cached entry data. */
    private val targets: DataStore,
    /** Resolver translating item models to channels. */
    private val resolver: ChannelRegistry,
    private val extensions: ToolboxAccountManager
) {
    /**
     * Guards the check-and-set of primed in fetchAll, so two concurrent builds cannot both refresh
     * sources and consume an entry.
     */
    private val buildLock = ReentrantLock()

    // Set once the first item's sources have been refreshed; later items and builds skip that step.
    private var primed: Boolean = false

    /** Builds item states, update channels and project entries from the given inputs. */
    fun build(
        entries: List<AppInfo>, lites: List<AppInfoLite>, rules: List<ProductDescriptor>,
        extraRules: List<ProductDescriptor>, previous: List<ProductDescriptor>, projects: List<ProjectInfo>,
        factories: List<ComponentFactory>
    ): EntryCollection {
        val items = mutableListOf<ToolboxItemState>()
        val groups = mutableListOf<UpdateChannel>()
        val records = mutableListOf<ProjectEntry>()

        // Main rules go first, then extra rules; an extra product that any item already accepts
        // through addItem creates no new item.
        addNewItems(rules, items, registry)
        addNewItems(extraRules, items, registry)

        // Every item gets its template and resolved channel here, before custom data and app infos
        // are attached to it.
        fetchAll(items)
        loadResults(factories, items)

        // groups is empty at this point, so every channel in the result starts from an app info
        // that no item or earlier channel accepted.
        collectEntries(entries, items, groups)

        // Each item gets its own NodeSource built over the same rules and lite infos.
        bindSources(rules, lites, items, groups)
        assignMatches(previous, items)
        wrapAll(projects, records)
        // Each finish step calls prepare on every element, then sorts that list in place with its
        // type's comparator.
        finishTasks(items)
        finishGroups(groups)
        finishItems(records)

        return EntryCollection(items, groups, records)
    }

    private fun wrapAll(projects: List<ProjectInfo>, records: MutableList<ProjectEntry>) {
        for (entry in projects) {
            records.add(ProjectEntry(entry))
        }
    }

    /**
     * The previous descriptors that StateRepositoryHelper.match picks for an item become its
     * sorted list; when none match, the list holds just the item's own descriptor, so setSorted
     * never receives an empty list.
     */
    private fun assignMatches(previous: List<ProductDescriptor>, items: List<ToolboxItemState>) {
        for (item in items) {
            val matches = mutableListOf<ProductDescriptor>()
            matches.addAll(StateRepositoryHelper.match(previous, item))

            if (matches.isEmpty()) {
                matches.add(item.getDescriptor())
            }

            item.setSorted(matches)
        }
    }

    private fun bindSources(
        rules: List<ProductDescriptor>,
        lites: List<AppInfoLite>,
        items: MutableList<ToolboxItemState>,
        groups: MutableList<UpdateChannel>
    ) {
        for (item in items) {
            item.attachSource(NodeSource(rules, lites))
        }
    }

    private fun collectEntries(
        entries: List<AppInfo>,
        items: MutableList<ToolboxItemState>,
        groups: MutableList<UpdateChannel>
    ) {
        // Sorting first means that, among nodes sharing a dedupe key, the first in comparator
        // order wins.
        val nodes = entries.sortedWith(AppInfo.comparator())

        // Each title and count combination is taken only once.
        val seen = mutableSetOf<Pair<*, *>>()

        for (node in nodes) {
            val date = node.getTimestamp()

            // Only nodes without a timestamp or with one that has not yet passed are used.
            if (date == null || date >= Instant.now()) {
                // Example: two nodes both titled A with stat count 3 and detail count 1 share a
                // key, so the second one in sorted order is skipped even if its other fields
                // differ.
                val key = node.getTitle() to (node.getStatCount() to node.getDetailCount())
                if (key in seen) {
                    continue
                }
                seen.add(key)

                var attached = false

                for (range in items) {
                    // attached sits on the right of the or, so offerCandidate still runs on every
                    // item after one accepts; a single node can join several items and channels.
                    attached = range.offerCandidate(node) || attached
                }

                for (stream in groups) {
                    attached = stream.addItem(node) || attached
                }

                // A node that nothing took founds a new channel, which later nodes in this loop
                // can join through addItem.
                if (!attached) {
                    groups.add(UpdateChannel(node))
                }
            }
        }

        // The latest version of each channel is recomputed once all nodes are in, before
        // findLatestBelow reads it below.
        for (group in groups) {
            group.refreshLatest()
        }

        for (item in items) {
            for (group in groups) {
                // A channel belongs to an item when its id equals the item key; every such channel
                // gets the item's label, and external items also take the newest entry below their
                // record version, or keep their selection when there is none.
                if (group.getId() == item.getKey()) {
                    if (item.isExternal()) {
                        val selection = group.findLatestBelow(item.getRecord().getVersion())
                        selection?.let(item::applySelection)
                    }
                    group.addLabel(item.getDescriptor().getLabel())
                }
            }
        }
    }

    /**
     * Only non-external items get custom data, keyed by factory key; a factory that throws is
     * logged and skipped, as is one returning null, and setCustomData still runs with an empty
     * object when all fail.
     */
    private fun loadResults(factories: List<ComponentFactory>, items: List<ToolboxItemState>) {
        for (entry in items) {
            if (!entry.isExternal()) {
                val entryId = entry.getModel()
                val data = ItemUtils.newObject()
                for (manager in factories) {
                    val payload = runCatching { manager.load(entry.getDescriptor()) }.getOrElse {
                        W7.i.d(
                            buildString {
                                append(strings[19])
                                append(manager.getKey())
                                append(strings[9])
                                append(entryId)
                                append(strings[13])
                                append(it.message)
                            }
                        )
                        null
                    } ?: continue
                    data.a(manager.getKey(), payload)
                }
                entry.setCustomData(data)
            }
        }
    }

    /**
     * Per item, the template is an empty object for external items, the stored entry for others,
     * and an empty object when loading returns null or throws, in which case the exception is
     * logged.
     */
    private fun fetchAll(items: List<ToolboxItemState>) {
        for (entry in items) {
            val entryId = entry.getModel()
            W7.i.b(
                buildString {
                    append(strings[11])
                    append(entryId)
                    append(strings[16])
                    append(entry.getItems().size)
                }
            )

            val template = if (entry.isExternal()) {
                ItemUtils.newObject()
            } else {
                runCatching {
                    targets.loadEntry(entryId) ?: ItemUtils.newObject()
                }.getOrElse {
                    W7.i.d(
                        it,
                        buildString {
                            append(strings[8])
                            append(entryId)
                            append(strings[14])
                            append(it.message)
                            append(strings[18])
                        }
                    )
                    ItemUtils.newObject()
                }
            }

            val channel = resolver.resolve(entry.getModel())
            buildLock.withLock {
                // Runs for the first item this builder ever processes; primed is set even when
                // consumeEntry fails, so the refresh and consume are never retried.
                if (!primed) {
                    entry.refreshSources(template, channel)
                    runCatching { targets.consumeEntry(entryId, ProcessActionHandler) }.onFailure {
                        W7.i.b(it, strings[17])
                    }
                    primed = true
                }
            }

            // These three calls run for every item in this order, after the one-time refresh.
            entry.chooseCurrent(channel)
            entry.loadDescriptor(template)
            entry.chooseFallback(channel)
        }
    }

    private fun finishTasks(items: MutableList<ToolboxItemState>) {
        for (item in items) {
            item.prepare()
        }
        // sortWith is stable, so items the comparator ranks equal keep their creation order.
        items.sortWith(ToolboxItemState.comparator())
    }

    private fun finishGroups(groups: MutableList<UpdateChannel>) {
        for (group in groups) {
            group.refreshLatest()
        }
        groups.sortWith(UpdateChannel.comparator())
    }

    private fun finishItems(records: MutableList<ProjectEntry>) {
        for (record in records) {
            record.prepare()
        }
        records.sortWith(ProjectEntry.comparator())
    }

    /** Creates missing toolbox entries for the supplied products. */
    private fun addNewItems(products: List<ProductDescriptor>, items: MutableList<ToolboxItemState>, context: UpdateContext) {
        for (product in products) {
            var created = false
            var forced = false
            for (item in items) {
                // addItem is offered to every item; forced notes whether a non-external item
                // already uses this product's name as its key.
                created = item.addItem(product) || created
                forced = (item.getKey() == product.getName() && !item.isExternal()) || forced
            }
            // Example: a detected product X that a non-external item keyed X rejects still gets a
            // new item, with forced set true and its index looked up by name and channel id.
            if (!created) {
                val index = context.getState().getIndex(product.getName(), product.getChannelId())
                val group = ToolboxItemState(product)
                group.setIndex(index)
                group.setForced(forced && product.isDetected())
                items.add(group)
            }
        }
    }

    private companion object {
        // Decoded string table, filled when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 0x11
            var pos = -1
            var seed = 49
            var second = false
            while (true) {
                pos++
                result[count++] = decode(seed, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (second) {
                    break
                }
                data = ""
                length = data.length
                chunk = 0x15
                pos = -1
                seed = 102
                second = true
            }
            return result as Array<String>
        }

        /**
         * Only a one-character string has its character changed, XORed with a constant; longer
         * strings pass through unchanged.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the seed XORed with a step chosen by index mod 7, and the
         * result is interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val step = when (index % 7) {
                    0 -> 85
                    1 -> 97
                    2 -> 5
                    3 -> 29
                    4 -> 60
                    5 -> 45
                    else -> 48
                }
                chars[index] = (chars[index].code xor (seed xor step)).toChar()
            }
            return String(chars).intern()
        }
    }
}
