/*
 * Groups the product descriptors that share one ChannelInstallation, picks one of them as current,
 * collects known revisions and update candidates, and renders the whole state as a JSON
 * descriptor. Data comes in from a SessionStore (loadDescriptor, chooseCurrent, loadResults), from
 * settings JSON (applyDescriptor, setMeta, setSorted) and from candidate items passed to matches,
 * which filters them through the UpdateFilter policy. Calls have an order: chooseCurrent must set
 * current before anything that uses current!!, and applyDescriptor must set the lateinit policy
 * before candidates are considered or toDescriptor runs. Locked installations skip most loaders,
 * and errors only count as failure while unlocked.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import kotlin.b.sU
import org.tinylog.a.W7

class ProjectEntry constructor(private val source: ProductDescriptor) : EntryBase() {
    /**
     * Every item in this entry must share this location; it also supplies the key, the label and
     * the lock state.
     */
    private val locator: ChannelInstallation = source.location
    private var hasError: Boolean = false
    private var status: LicenseStatus = LicenseStatus.UNKNOWN
    /**
     * Maps revision numbers to revisions; addItem and matches overwrite an entry, while
     * applyDescriptor and recordFirst only add numbers not yet present.
     */
    private val itemsById: MutableMap<Int, Revision> = mutableMapOf()
    private val items: MutableList<ProductDescriptor> = mutableListOf()

    init {
        // Properties initialize in textual order, so this call runs before the fields declared
        // below it get their values; addItem must only rely on the fields declared above.
        addItem(source)
    }

    private var lastUpdated: Instant = Instant.EPOCH
    private var lastChecked: Instant = Instant.EPOCH
    private var pending: Boolean = false
    private var current: ProductDescriptor? = null
    /**
     * First candidate the policy accepted; once set, considerCandidate ignores every later
     * candidate.
     */
    private var selected: Item? = null
    private lateinit var policy: UpdateFilter
    /**
     * Candidates the policy skipped; resolveUpdate(true) falls back to them when nothing was
     * selected.
     */
    private var others: MutableList<Item> = mutableListOf()
    private var index: Int = 0
    private var forced: Boolean = false
    /**
     * Starts true and is cleared only when addItem meets a descriptor from another location that
     * carries this entry's key; toDescriptor reports a revision mismatch only while it is false.
     */
    private var dirty: Boolean = true
    private var descriptor: fR = JsonDsl.obj()
    private var meta: fR = JsonDsl.obj()
    private var fallback: ProductDescriptor? = null
    private var fallbackRecord: Item? = null
    private var extra: PatchSet? = null
    private val sorted: MutableList<ProductDescriptor> = mutableListOf()

    /**
     * If the policy does not decline the current record, a candidate passes on only if it is a
     * newer revision on the same channel or orders below current. Example: current on channel A at
     * r1, candidate on A at r2 after r1, goes to evaluation; a candidate on channel B that
     * compares at or above current is dropped.
     */
    private fun considerCandidate(hVar: Item) {
        if (selected != null) {
            return
        }
        // Needs current from chooseCurrent and policy from applyDescriptor; otherwise this throws.
        if (policy.evaluate(current!!.record) != FilterResult.DECLINED) {
            val sameChannel = current?.record?.channel() == hVar.channel()
            // A newer revision on the same channel is always considered, otherwise only lower-ordered items
            if (!(sameChannel && hVar.revision().isAfter(current!!.record.revision()))) {
                if (Item.versionComparator().compare(hVar, current?.record) >= 0) {
                    return
                }
            }
        }

        // Declined candidates are dropped without trace.
        when (policy.evaluate(hVar)) {
            FilterResult.ACCEPTED -> selected = hVar
            FilterResult.SKIPPED -> others.add(hVar)
            else -> {
            }
        }
    }

    fun setForced(z: Boolean) {
        forced = z
    }

    /**
     * Returns false for a descriptor from another location, which is then not stored; that case
     * only clears dirty when its owner key equals this entry's key.
     */
    fun addItem(descriptor: ProductDescriptor): Boolean {
        if (descriptor.location != locator) {
            if (descriptor.ownerKey() == getKey()) {
                dirty = false
            }
            return false
        }
        items.add(descriptor)
        itemsById.put(descriptor.record.revisionNumber(), descriptor.record.revision())
        return true
    }

    /**
     * Has an effect only for a locked, non-forced entry and only for an item owned by this entry's
     * key.
     */
    fun applySelection(hVar: Item) {
        if (isLocked() && !forced) {
            if (getKey() != hVar.ownerKey()) {
                return
            }
            selected = hVar
        }
    }

    /**
     * Parses the settings, lets sU.a work on items with the parsed descriptors, then records a
     * launch for every item with an EPOCH timestamp; the item equal to sU.d(items) gets
     * strings[27] and the rest strings[13].
     */
    fun loadDescriptor(rVar: fR, store: SessionStore) {
        if (isLocked() || isFailed()) {
            return
        }
        val updateInfoEntry = ToolOrdering.parse(rVar)
        if (JsonDsl.isNullOrEmpty(updateInfoEntry.node())) {
            return
        }
        sU.a(this.items, updateInfoEntry.descriptors())
        for (hVar in this.items) {
            // The check uses equality, so every item equal to that one gets strings[27].
            if (hVar == sU.d(this.items)) {
                store.recordLaunch(hVar, strings[27], Instant.EPOCH)
            } else {
                store.recordLaunch(hVar, strings[13], Instant.EPOCH)
            }
        }
        W7.b(strings[66])
    }

    /**
     * Locked or failed entries take sU.d(items) without asking the store.
     */
    fun chooseCurrent(sessionStore: SessionStore) {
        if (isLocked() || isFailed()) {
            current = sU.d(this.items)
        } else {
            current = sessionStore.selectCurrent(this.items)
        }
    }

    /**
     * Any Throwable while building the policy marks the entry failed and falls back to a policy
     * for the current product, which needs current already set.
     */
    fun applyDescriptor(settings: fR) {
        descriptor = settings
        try {
            policy = UpdateFilter.fromSettings(descriptor)
            val revision = policy.revision()
            if (revision != null) {
                if (revision.number() !in itemsById) {
                    itemsById.put(revision.number(), revision)
                }
            }
        } catch (e: Throwable) {
            hasError = true
            policy = UpdateFilter.forProduct(getCurrent())
            W7.a(e, strings[47] + locator)
        }
        // An invalid base or current revision also marks the entry failed, after the policy is in
        // place.
        if (!getRecord().baseRevision().isValid() || !getRecord().revision().isValid()) {
            W7.a(strings[5] + locator)
            hasError = true
        }
    }

    /**
     * When the store returns a fallback that is not one of this entry's items, nothing is set, not
     * even fallbackRecord.
     */
    fun loadResults(sessionStore: SessionStore) {
        if (isLocked() || isFailed()) {
            return
        }
        val pVar = sessionStore.findFallback(this.items)
        if (pVar != null) {
            if (!this.items.contains(pVar)) {
                return
            }
            fallback = pVar
        } else {
            // items is never empty here because the constructor added the source descriptor.
            fallbackRecord = sessionStore.findRecord(this.items[0].productCode())
        }
    }

    fun setMeta(rVar: fR) {
        meta = rVar
    }

    fun matches(hVar: Item): Boolean {
        if (!isFailed()) {
            if (!isLocked()) {
                // Passes when the candidate's owner key is this key or its related keys contain
                // this key.
                if (!(getKey() != hVar.ownerKey() && !hVar.relatedKeys().contains(getKey()))) {
                    itemsById.put(hVar.revisionNumber(), hVar.revision())
                    considerCandidate(hVar)
                }
            }
        }
        return false
    }

    /**
     * Without a selected candidate the planner is not called and extra keeps its earlier value.
     */
    fun applyUpdate(nn1: PatchPlanner) {
        selected?.let {
            extra = nn1.plan(it)
        }
    }

    /**
     * Orders items by the path list in the settings. Example: items at /a, /b, /c and settings
     * listing /c then /a give [c, a, b]; items no entry names keep their order at the end. Lists
     * of zero or one item are copied as they are.
     */
    fun setSorted(list: List<ProductDescriptor>) {
        this.sorted.clear()
        if (list.size <= 1) {
            this.sorted.addAll(list)
            return
        }
        val lineName: MutableList<ProductDescriptor> = list.toMutableList()
        for (element: fN in JsonDsl.elements(descriptor.a(strings[40]))) {
            val line: fR = JsonDsl.asObject(element)
            if (!JsonDsl.isNullOrEmpty(line)) {
                val lineName1 = File(JsonDsl.asText(line.a(strings[34]))).canonicalPath
                if (lineName1.isNotEmpty()) {
                    // Paths compare after canonicalization, so different spellings of one
                    // directory still match.
                    val (matching, _) = list.partition { it.directory().canonicalPath == lineName1 }
                    this.sorted.addAll(matching)
                    lineName.removeAll(matching)
                }
            }
        }
        this.sorted.addAll(lineName)
    }

    /**
     * Unlike applyDescriptor, this adds the policy revision only when it is valid.
     */
    fun recordFirst() {
        val latestVersion: Revision? = policy.revision()
        latestVersion?.let {
            val number = it.number()
            if (it.isValid()) {
                if (number !in itemsById) {
                    itemsById.put(number, it)
                }
            }
        }
    }

    /**
     * A locked entry never reports failure even when hasError is set.
     */
    fun isFailed(): Boolean = hasError && !isLocked()
    fun isLocked(): Boolean = locator.isLocked()

    /**
     * Builds the JSON from current, so chooseCurrent and applyDescriptor must have run first.
     */
    fun toDescriptor(nw1: TaskRegistry? = null): fR {
        val entry = EntryBase.descriptorJson(current!!)

        entry.a(strings[16],
                strings[36] + current!!.record.ownerKey() + "" + current!!.versionSuffix())
        entry.a(strings[14], true)

        if (nw1 != null) {
            EntryBase.mergeInto(nw1.describe(current!!), entry)
        }

        entry.a(strings[60],
                QrFileUtils.toDisplay(current!!.id()))

        entry.a(strings[62], current!!.id())

        val versionStrings: fQ = JsonDsl.array()
        var mFirst: fR? = null
        val installList = JsonDsl.obj()

        // Each sorted item becomes a variant tagged with its position; the first unflagged variant
        // is kept, and variants with non-empty strings[64] text are also stored under that text.
        getSorted().forEachIndexed { position, item ->
            val variant = EntryBase.descriptorJson(item)
            val isFlagged = JsonDsl.asBoolean(item.record.toJson().a(strings[46]))
            val minVersionStr = JsonDsl.asText(item.record.toJson().a(strings[64]))

            if (isFlagged) {
                variant.a(strings[39], true)
            }
            variant.a(strings[31], strings[0] + position)
            versionStrings.a(variant)

            if (!isFlagged && mFirst == null) {
                mFirst = variant
            }

            if (minVersionStr != "") {
                installList.c(minVersionStr, variant)
            }
        }
        entry.c(strings[63], installList)

        val first = mFirst
        // A single variant is written as strings[65] and several as the strings[28] array; with no
        // unflagged variant and one item, neither is written.
        if (first != null && versionStrings.b() <= 1) {
            entry.c(strings[65], first)
        }

        if (versionStrings.b() > 1) {
            entry.c(strings[28], versionStrings)
        }

        if (!JsonDsl.isNullOrEmpty(descriptor)) {
            entry.c(strings[56], descriptor)
        }
        entry.c(strings[50], meta)

        // An update from the selected candidate wins; only without one is the first skipped
        // candidate written, under a different key.
        val extraPlugins = resolveUpdate()
        if (extraPlugins != null) {
            entry.c(strings[57], EntryBase.updateJson(extraPlugins))
        } else {
            resolveUpdate(true)?.let {
                entry.c(strings[25], EntryBase.updateJson(it))
            }
        }

        val alternateVersions = others.map {
            JsonDsl.objectOf(
                    strings[33] to source.record.version(),
                    strings[35] to source.productCode()
            )
        }
        val altList = JsonDsl.array(alternateVersions)
        entry.c(strings[51], altList)

        // A fallback descriptor takes precedence over a fallback record.
        if (fallback != null) {
            entry.c(strings[44], EntryBase.descriptorJson(fallback!!))
        } else if (fallbackRecord != null) {
            entry.c(strings[21], EntryBase.itemJson(fallbackRecord!!))
        }
        if (isLocked()) {
            entry.a(strings[41], true)
        }
        if (isFailed()) {
            entry.a(strings[48], true)
        }
        entry.a(strings[49], current!!.record.status())

        val updateEntry = JsonDsl.obj()
        if (QrFileUtils.isSet(lastUpdated)) {
            updateEntry.a(strings[52], lastUpdated.toEpochMilli())
        }
        updateEntry.a(strings[9], LicenseProvider.serialize(status))
        updateEntry.a(strings[42], pending)
        entry.c(strings[37], updateEntry)
        entry.a(strings[29], current!!.isPrimary())
        // True only when forced and the current item is primary.
        val optional = forced && current!!.isPrimary()
        entry.a(strings[54], optional)

        val filters = JsonDsl.obj()
        val revisions = JsonDsl.obj()
        val activeRevision = policy.revision()
        // With no policy revision the active number is 0, so a stored revision numbered 0 would be
        // marked active.
        val activeNumber = activeRevision?.number() ?: 0
        if (activeRevision != null) {
            revisions.c(strings[1], JsonDsl.objectOf())
        }
        if (!dirty && activeNumber != current!!.record.revisionNumber()) {
            entry.a(strings[61], true)
        }
        val revisionList: fQ = JsonDsl.array()
        // Each revision is serialized through a new UpdateFilter built from policy with that
        // revision set, leaving policy itself unchanged by the setRevision call.
        for (number in sU.f(sU.h(sU.j(itemsById.keys)))) {
            val revision = itemsById[number]!!
            val revisionNode = JsonDsl.objectOf(
                    strings[19] to revision.name(),
                    strings[10] to UpdateFilter(policy).apply { setRevision(revision) }.serialize(descriptor)
            )
            if (activeNumber == number) {
                revisionNode.a(strings[55], true)
            }
            revisionList.a(revisionNode)
        }
        revisions.c(strings[8], revisionList)
        filters.c(strings[45], revisions)
        // Flags whether the policy pins a revision and serializes a filter set to the current
        // record's base revision.
        val baseNode = JsonDsl.objectOf(
                strings[55] to (policy.pinnedRevision() != null),
                strings[10] to UpdateFilter(policy).apply { setRevision(current!!.record.baseRevision()) }.serialize(descriptor)
        )
        filters.c(strings[22], baseNode)
        entry.c(strings[38], filters)
        return entry
    }

    /**
     * When node.d() is false the answer is false without consulting current.
     */
    fun matchesDescriptor(settings: fR): Boolean {
        val node = settings.a(strings[2])
        if (!node.d()) {
            return false
        }
        return current!!.matches(JsonDsl.asObject(node))
    }

    /**
     * Scans sorted in order and returns the first item whose JSON equals the target, or null,
     * which is also the result before setSorted has run.
     */
    fun findBySettings(settings: fR): ProductDescriptor? {
        val target = JsonDsl.asObject(settings.a(strings[59]))
        for (item in getSorted()) {
            if (item.record.toJson(true) == target) {
                return item
            }
        }
        return null
    }

    fun resolveUpdate(useFallback: Boolean = false, m: SettingsStore? = null): UpdateTarget? {
        val candidate = selected
        if (candidate != null) {
            // Precedence groups this as (same owner and not detached) or no settings store, so
            // without a store the current location is always used.
            if (!getCurrent().isDetached() && getCurrent().ownerKey() == candidate.ownerKey() || m == null) {
                return UpdateTarget(getCurrent().location, candidate, extra)
            }
            // Any Throwable from the store while finding the installation gives null.
            return try {
                UpdateTarget(m.installationFor(candidate), candidate, extra)
            } catch (e: Throwable) {
                null
            }
        }
        // Skipped candidates count only when useFallback is true, and only the one sU.d picks is
        // used.
        return if (others.isNotEmpty() && useFallback) UpdateTarget(getCurrent().location, sU.d(others), extra) else null
    }

    /**
     * Unlike resolveUpdate, this target never carries a patch set.
     */
    fun getFallbackUpdate(): UpdateTarget? {
        return fallbackRecord?.let {
            UpdateTarget(getCurrent().location, it, null)
        }
    }

    /**
     * Equality and hash come from the full rendered descriptor, so both need current and policy
     * set and both change whenever that state changes.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ProjectEntry) return false
        return toDescriptor() == other.toDescriptor()
    }

    override fun hashCode(): Int = toDescriptor().hashCode()

    fun setIndex(index: Int) {
        this.index = index
    }

    fun getItems(): MutableList<ProductDescriptor> = items

    fun getKey(): String = locator.key()
    /**
     * Falls back to an empty title when the settings lack the field.
     */
    fun getTitle(): String = JsonDsl.asText(descriptor.a(strings[3]), "")
    fun getDescriptor(): fR = descriptor
    fun getRecord(): Item = current!!.record

    fun getSorted(): MutableList<ProductDescriptor> = sorted
    fun getFallback(): ProductDescriptor? = fallback
    fun getCurrent(): ProductDescriptor = current!!

    fun getIndex(): Int = index
    fun getMeta(): fR = meta

    fun getModel(): ChannelInstallation = locator
    fun getLabel(): String = locator.label()

    /**
     * Needs both the settings flag and an update target from the selected candidate.
     */
    fun isResolved(): Boolean {
        return JsonDsl.asBoolean(descriptor.a(strings[58]), false)
                && resolveUpdate() != null
    }

    companion object {
        /**
         * Built once when the companion object loads and read by index everywhere above.
         */
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        val comparator: Comparator<ProjectEntry> = ProjectEntryComparator

        // Rebuilds the string table from its two encoded pools
        private fun decodeStrings(): Array<String> {
            // Fills 67 slots, one per segment across both pools.
            val table = arrayOfNulls<String>(67)
            var count = 0
            var pool = ""
            var length = pool.length
            // The first segment's length is fixed per pool; after that each length is read from
            // the character just before the segment.
            var chunk = 15
            var offset = -1
            var key = 20
            var lastPool = false
            while (true) {
                offset++
                table[count++] = decode(key, unmask(pool.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    // The character after a segment gives the next segment's length.
                    chunk = pool[offset].code
                    continue
                }
                // Ends after the second pool; otherwise switches to it with its own first length
                // and key.
                if (lastPool) {
                    break
                }
                lastPool = true
                pool = ""
                length = pool.length
                chunk = 17
                offset = -1
                key = 53
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only one-character segments get the extra XOR with 0x71.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key XORed with a mask that cycles every 7 positions.
         * Example: with key 20, position 8 uses mask 42, so the character is XORed with 62.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 101
                    1 -> 42
                    2 -> 26
                    3 -> 98
                    4 -> 57
                    5 -> 47
                    else -> 113
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
