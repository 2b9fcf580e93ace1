/*
 * Tracks one product channel location and decides which release entry, if any, it should move to.
 * Construction records the initial descriptor, and acceptItem collects further descriptors at the
 * same location. resolveItems, chooseCurrent and chooseFallback consult a TimelineStore to set the
 * current, pinned and fallback items, and initFromSpec builds the UpdateFilter rules that
 * registerCandidate uses to accept or queue entries. evaluate and buildOutcome turn the accepted
 * entry into an Installation, and buildSpec serialises the whole state into one JSON object, which
 * also backs equals and hashCode. Many methods dereference current and rules, so chooseCurrent and
 * initFromSpec must run before them.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.io.File
import java.time.Instant
import java.util.Comparator

class VersionSelector(private val initial: ProductDescriptor) : EntryHolder() {
    /**
     * Fixed at construction. acceptItem compares every later item's location against it, and
     * isReadOnly reads its isDetected flag.
     */
    private val descriptor: ChannelLocation = initial.toChannelLocation()
    private var failed = false
    private var state = LicenseStatus.UNKNOWN
    /**
     * Keyed by major version, so a later put for the same code replaces the earlier build.
     * buildSpec walks the keys in sorted order, so keys inserted as 3, 1, 2 are emitted as 1, 2,
     * 3.
     */
    private val candidatesById = mutableMapOf<Int, BuildVersion>()
    private val allItems = mutableListOf<ProductDescriptor>()

    /**
     * Property initializers and init blocks run in declaration order, so descriptor,
     * candidatesById and allItems must be declared above this block, because acceptItem uses them.
     * The fields below are set only after the initial item has been added.
     */
    init {
        acceptItem(initial)
    }

    private var lastUpdated: Instant = Instant.EPOCH
    private var lastSeen: Instant = Instant.EPOCH
    private var unattended = false
    private var current: ProductDescriptor? = null
    private var selected: ProductEntry? = null
    private lateinit var rules: UpdateFilter
    /**
     * Collects entries that the rules marked SKIPPED, in arrival order. buildOutcome(true) falls
     * back to the first of them, and buildSpec emits one array element per entry.
     */
    private var pending: MutableList<ProductEntry> = mutableListOf()
    private var attempts = 0
    private var paused = false
    /**
     * Becomes false once acceptItem sees an item whose id equals this selector's name but whose
     * location differs. buildSpec then checks the current major version against the minimum code.
     */
    private var pristine = true
    private var spec: fR = JsonHelper.newObject()
    private var overrides: fR = JsonHelper.newObject()
    private var pinned: ProductDescriptor? = null
    private var fallback: ProductEntry? = null
    private var outcome: Resolution? = null
    private val ordered = mutableListOf<ProductDescriptor>()

    private fun considerCandidate(entry: ProductEntry) {
        if (selected != null) return
        // Unless the current entry is declined, only the same release or entries ordered before it are evaluated.
        if (rules.chooseDecision(current!!.raw) != Decision.DECLINED) {
            // A same-release entry must match both the title and the versionInfo of the current
            // entry, and it passes the ordering check below even if the comparator ranks it at or
            // after the current entry.
            val sameRelease = current?.raw?.title == entry.title && entry.versionInfo.sameAs(current!!.raw.versionInfo)
            if (!sameRelease && ProductEntry.comparators.byVersion().compare(entry, current?.raw) >= 0) {
                return
            }
        }
        // ACCEPTED fills selected, which makes every later call return at the first line. Entries
        // with any other decision besides SKIPPED are dropped.
        when (rules.chooseDecision(entry)) {
            Decision.ACCEPTED -> selected = entry
            Decision.SKIPPED -> pending.add(entry)
            else -> return
        }
    }

    fun setPaused(value: Boolean) {
        paused = value
        return
    }

    /**
     * Returns false for an item at another location and does not store it. On success the item is
     * appended, and its major version overwrites any build already recorded under that code.
     */
    fun acceptItem(item: ProductDescriptor): Boolean {
        if (item.toChannelLocation() != descriptor) {
            if (item.id == getDescriptorName()) {
                pristine = false
            }
            return false
        }
        allItems.add(item)
        candidatesById[item.raw.majorVersion] = item.raw.versionInfo
        return true
    }

    /**
     * Applies only to read-only selectors that are not paused and whose name matches. The entry
     * replaces any earlier selection without consulting the rules.
     */
    fun selectIfMatches(entry: ProductEntry) {
        if (!isReadOnly) return
        if (paused) return
        if (descriptor.name != entry.name) return
        selected = entry
        return
    }

    /**
     * Does nothing when read-only or degraded. The ordering's results are appended after the items
     * already held, and every item is then applied to the store at Instant.EPOCH. Because first()
     * is compared with ==, any later item equal to the first also receives the first item's
     * constant.
     */
    fun resolveItems(json: fR, store: TimelineStore) {
        if (isReadOnly || isDegraded) {
            return
        }
        val ordering = ServiceOrdering.factory.getServiceOf(json)
        if (JsonHelper.isEmpty(ordering.service)) {
            return
        }
        allItems.addAll(ordering.comparator())
        for (item in allItems) {
            if (item == allItems.first()) {
                store.apply(item, strings[40], Instant.EPOCH)
            } else {
                store.apply(item, strings[17], Instant.EPOCH)
            }
        }
        W7.i.b(strings[28])
        return
    }

    /**
     * The store picks only in the normal state. Read-only or degraded selectors use the first
     * item, which always exists because the init block added the initial descriptor.
     */
    fun chooseCurrent(store: TimelineStore) {
        if (!isReadOnly) {
            if (!isDegraded) {
                current = store.pickCandidate(allItems)
                return
            }
        }
        current = allItems.first()
        return
    }

    /**
     * spec is stored before parsing, so getSpec and orderItems still see it if parsing throws. On
     * failure the rules are rebuilt from getCurrent(), which requires chooseCurrent to have run
     * first. A minimum version is added only when its code is absent, so an existing build at that
     * code is kept.
     */
    fun initFromSpec(json: fR) {
        spec = json
        try {
            rules = UpdateFilter.FACTORY.platformOf(spec)
            val minVersion = rules.minVersionValue
            if (minVersion != null) {
                if (!candidatesById.containsKey(minVersion.versionCode)) {
                    candidatesById[minVersion.versionCode] = minVersion
                }
            }
        } catch (e: Throwable) {
            failed = true
            rules = UpdateFilter.FACTORY.forDescriptor(getCurrent())
            W7.i.a(e, strings[26] + descriptor)
        }
        // Checked after both the success and failure paths. A current entry lacking a minimum
        // version or version info also marks the selector failed, which makes isDegraded true
        // unless it is read-only.
        if (!getCurrentInfo().minVersion.hasVersion() || !getCurrentInfo().versionInfo.hasVersion()) {
            W7.i.a(strings[53] + descriptor)
            failed = true
        }
        return
    }

    /**
     * If the store returns an item not held in allItems, it is ignored and neither pinned nor
     * fallback is set. Only a null result leads to the fallback lookup by the first item's
     * descriptor name.
     */
    fun chooseFallback(store: TimelineStore) {
        if (isReadOnly || isDegraded) {
            return
        }
        val item = store.selectItem(allItems)
        if (item != null) {
            if (!allItems.contains(item)) {
                return
            }
            pinned = item
            return
        }
        fallback = store.findEntry(allItems.get(0).descriptorName)
        return
    }

    fun setOverrides(json: fR) {
        overrides = json
        return
    }

    /**
     * An entry matches by name or by tag. It records its build under its major version, replacing
     * any earlier one, and is then passed to the rules through considerCandidate.
     */
    fun registerCandidate(entry: ProductEntry): Boolean {
        if (isDegraded) {
            return false
        }
        if (isReadOnly) {
            return false
        }
        if (getDescriptorName() == entry.name || entry.tags.contains(getDescriptorName())) {
            candidatesById.put(entry.majorVersion, entry.versionInfo)
            considerCandidate(entry)
            return false
        }
        return false
    }

    /**
     * Without a selected entry, outcome keeps whatever value it had before.
     */
    fun evaluate(index: PatchIndex) {
        val entry = selected
        if (entry != null) {
            outcome = index.findResolution(entry)
        }
        return
    }

    /**
     * Lists of zero or one item are copied as given. Otherwise, items whose directory matches a
     * path listed in the spec move to the front in spec order, and the rest keep their input
     * order. For example, [A, B, C] with spec paths for C then A becomes [C, A, B].
     */
    fun orderItems(list: List<ProductDescriptor>) {
        ordered.clear()
        if (list.size <= 1) {
            ordered.addAll(list)
            return
        }
        val remaining = list.toMutableList()
        for (node in JsonHelper.elements(spec.a(strings[66]))) {
            val entry = JsonHelper.castObject(node)
            if (!JsonHelper.isEmpty(entry)) {
                val canonicalPath = File(JsonHelper.getStringOr(entry.a(strings[60]))).canonicalPath
                if (canonicalPath.length != 0) {
                    val matching = list.partition { it.directory.canonicalPath == canonicalPath }.first
                    ordered.addAll(matching)
                    remaining.removeAll(matching)
                }
            }
        }
        ordered.addAll(remaining)
    }

    /**
     * Like the parsing step in initFromSpec, but it also requires hasVersion and never overwrites
     * an existing code.
     */
    fun recordLatest() {
        val minVersion = rules.minVersionValue
        if (minVersion != null) {
            val code = minVersion.versionCode
            if (minVersion.hasVersion()) {
                if (!candidatesById.containsKey(code)) {
                    candidatesById[code] = minVersion
                }
            }
        }
    }

    /**
     * A failed parse counts only for selectors that are not read-only, so a detected selector is
     * never degraded.
     */
    val isDegraded: Boolean
        get() = failed && !isReadOnly

    val isReadOnly: Boolean
        get() = descriptor.isDetected

    /**
     * Requires current and rules to be set. Every call builds a fresh object from the selector's
     * present state.
     */
    fun buildSpec(registry: TaskRegistry? = null): fR {
        val result = ModelConverter.writeFields(current!!)
        result.a(strings[34], strings[62] + current!!.raw.name + "" + current!!.selectionScore)
        result.a(strings[29], true)
        if (registry != null) {
            ModelConverter.writeFields(registry.findItem(current!!), result)
        }
        result.a(strings[58], FileCopier.toDataUri(current!!.path))
        result.a(strings[8], current!!.path)
        val entries = JsonHelper.createArray()
        var firstUnflagged: fR? = null
        val byKey = JsonHelper.newObject()
        // Each ordered item is written with its index. Flagged items are marked, the first
        // unflagged entry is remembered, and items with a non-empty key are also placed under that
        // key.
        getOrdered().forEachIndexed { index, item ->
            val entry = ModelConverter.writeFields(item)
            val flagged = JsonHelper.getBooleanOr(item.raw.getNode().a(strings[25]))
            val key = JsonHelper.getStringOr(item.raw.getNode().a(strings[23]))
            if (flagged) {
                entry.a(strings[13], true)
            }
            entry.a(strings[49], strings[6] + index)
            entries.a(entry)
            if (!flagged && firstUnflagged == null) {
                firstUnflagged = entry
            }
            if (key != "") {
                byKey.c(key, entry)
            }
        }
        result.c(strings[43], byKey)
        val firstEntry = firstUnflagged
        // With at most one entry, only the first unflagged entry is written, so a single flagged
        // item writes neither field. With two or more entries, the full array is written instead.
        if (firstEntry != null && entries.b() <= 1) {
            result.c(strings[30], firstEntry)
        }
        if (entries.b() > 1) {
            result.c(strings[54], entries)
        }
        if (!JsonHelper.isEmpty(spec)) {
            result.c(strings[22], spec)
        }
        result.c(strings[14], overrides)
        // buildOutcome is called without a manager here, so no install is attempted. The
        // pending-based outcome is written only when no entry was selected.
        val selectedOutcome = buildOutcome()
        if (selectedOutcome != null) {
            result.c(strings[4], ModelConverter.writeFields(selectedOutcome))
        } else {
            val pendingOutcome = buildOutcome(true)
            if (pendingOutcome != null) {
                result.c(strings[31], ModelConverter.writeFields(pendingOutcome))
            }
        }
        val pendingEntries = JsonHelper.createArray(pending.map {
            JsonHelper.createObject(strings[57] to initial.raw.version, strings[1] to initial.descriptorName)
        })
        result.c(strings[0], pendingEntries)
        // A pinned item takes precedence, and the fallback entry is written only when nothing is
        // pinned.
        if (pinned != null) {
            result.c(strings[27], ModelConverter.writeFields(pinned!!))
        } else if (fallback != null) {
            result.c(strings[37], ModelConverter.writeFields(fallback!!))
        }
        if (isReadOnly) {
            result.a(strings[44], true)
        }
        if (isDegraded) {
            result.a(strings[32], true)
        }
        result.a(strings[56], current!!.raw.label)
        val timing = JsonHelper.newObject()
        if (FileCopier.isAfterEpoch(lastUpdated)) {
            timing.a(strings[10], lastUpdated.toEpochMilli())
        }
        timing.a(strings[41], AuthManager.decoder.toLabel(state))
        timing.a(strings[61], unattended)
        result.c(strings[55], timing)
        result.a(strings[11], current!!.isDetected())
        result.a(strings[18], paused && current!!.isDetected())
        val filters = JsonHelper.newObject()
        val versions = JsonHelper.newObject()
        val minVersion = rules.minVersionValue
        // Without a minimum version the code is 0, so the comparisons below treat the minimum as
        // 0.
        val minCode = minVersion?.versionCode ?: 0
        if (minVersion != null) {
            versions.c(strings[50], JsonHelper.createObject())
        }
        if (!pristine) {
            if (minCode != current!!.raw.majorVersion) {
                result.a(strings[65], true)
            }
        }
        val candidates = JsonHelper.createArray()
        // Each recorded build is evaluated against the spec by a new UpdateFilter built from rules
        // with that build as its minimum. The build whose code equals the minimum code is marked.
        for (code in candidatesById.keys.sorted()) {
            val candidate = candidatesById[code]!!
            val item = JsonHelper.createObject(
                strings[42] to candidate.info,
                strings[19] to UpdateFilter(rules).let { filter ->
                    filter.setMinVersion(candidate)
                    filter.evaluate(spec)
                }
            )
            if (minCode == code) {
                item.a(strings[59], true)
            }
            candidates.a(item)
        }
        versions.c(strings[9], candidates)
        filters.c(strings[35], versions)
        val currentFilter = JsonHelper.createObject(
            strings[59] to (rules.channel != null),
            strings[19] to UpdateFilter(rules).let { filter ->
                filter.setMinVersion(current!!.raw.minVersion)
                filter.evaluate(spec)
            }
        )
        filters.c(strings[38], currentFilter)
        result.c(strings[51], filters)
        return result
    }

    /**
     * Returns false when the node check fails, and otherwise the current descriptor's acceptItem
     * result. It requires current to be set.
     */
    fun matchesRequest(json: fR): Boolean {
        val node = json.a(strings[48])
        if (!node.d()) {
            return false
        }
        return current!!.acceptItem(JsonHelper.castObject(node))
    }

    /**
     * Searches only the ordered list, so it returns null until orderItems has filled it. The first
     * match wins.
     */
    fun findItem(json: fR): ProductDescriptor? {
        val wanted = JsonHelper.castObject(json.a(strings[7]))
        for (item in getOrdered()) {
            if (item.raw.getNode(true) == wanted) {
                return item
            }
        }
        return null
    }

    fun getCurrent(): ProductDescriptor {
        return current!!
    }

    fun getSpec(): fR {
        return spec
    }

    fun getTitle(): String {
        return JsonHelper.getStringOr(spec.a(strings[3]), "")
    }

    fun getItems(): List<ProductDescriptor> {
        return allItems
    }

    fun getCurrentInfo(): ProductEntry {
        return current!!.raw
    }

    fun getOrdered(): List<ProductDescriptor> {
        return ordered
    }

    /**
     * With a selected entry, the current location is reused without installing when no manager is
     * given, or when the current descriptor is not installed and its id equals the entry name.
     * Otherwise the manager installs the entry, and any throwable yields null. Without a
     * selection, the first pending entry is used only when includePending is true.
     */
    fun buildOutcome(includePending: Boolean = false, manager: VersionManager? = null): Installation? {
        val entry = selected
        if (entry != null) {
            if ((!getCurrent().isInstalled && getCurrent().id == entry.name) || manager == null) {
                return Installation(getCurrent().toChannelLocation(), entry, outcome)
            }
            return try {
                manager.install(entry).let { location ->
                    Installation(location, entry, outcome)
                }
            } catch (e: Throwable) {
                null
            }
        }
        if (pending.isNotEmpty() && includePending) {
            return Installation(getCurrent().toChannelLocation(), pending.first(), outcome)
        }
        return null
    }

    fun getPinned(): ProductDescriptor? {
        return pinned
    }

    /**
     * Unlike buildOutcome, no resolution is attached.
     */
    fun buildFallbackOutcome(): Installation? {
        val entry = fallback
        if (entry != null) {
            val location = getCurrent().toChannelLocation()
            return Installation(location, entry, null)
        }
        return null
    }

    fun getDescriptorName(): String {
        return descriptor.name
    }

    fun getDescriptor(): ChannelLocation {
        return descriptor
    }

    fun getDescriptorPath(): String {
        return descriptor.canonicalPath
    }

    fun getOverrides(): fR {
        return overrides
    }

    /**
     * With the default arguments, buildOutcome is non-null exactly when an entry is selected, so
     * this requires both the spec flag and a selection.
     */
    fun hasMatchingOutcome(): Boolean {
        return JsonHelper.getBooleanOr(spec.a(strings[46]), false) && buildOutcome() != null
    }

    fun getAttempts(): Int {
        return attempts
    }

    fun setAttempts(count: Int) {
        attempts = count
        return
    }

    /**
     * Both equals and hashCode rebuild the full spec on each call, so both need current and rules.
     * Selectors are equal when their serialised states match, which keeps equal selectors' hashes
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is VersionSelector && buildSpec() == other.buildSpec()
    }

    override fun hashCode(): Int {
        return buildSpec().hashCode()
    }

    companion object {
        /**
         * Decoded once, when the companion object is initialised. Every strings[index] lookup in
         * the class reads this table.
         */
        private val strings: Array<String> = decodeStrings()
        private val comparator: Comparator<VersionSelector> = ItemNameComparator.INSTANCE

        fun getComparator(): Comparator<VersionSelector> {
            return comparator
        }

        // Decodes the string constants of this class from two length-prefixed segments.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(67)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u0019'.code
            var pos = -1
            var key = 68
            var lastSegment = false
            // After the first segment is used up, the loop resets to a second segment with its own
            // key and chunk length, and it stops once that segment is used up.
            while (true) {
                pos++
                table[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u0012'.code
                pos = -1
                key = 69
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Changes only single-character arrays and returns longer arrays unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a salt that repeats every seven
         * positions. The result is interned, so equal constants share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 83
                    1 -> 10
                    2 -> 57
                    3 -> 62
                    4 -> 56
                    5 -> 89
                    else -> 89
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
