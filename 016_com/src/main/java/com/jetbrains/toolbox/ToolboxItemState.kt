/*
 * Tracks the update state of one installed app at a single channel location: the instances
 * installed there, every version key seen, and the entry chosen as the update candidate.
 * addInstance admits only apps at the owner location, and offerEntry passes catalog entries to
 * considerCandidate, which uses the PluginFilter set up by loadState to choose one accepted
 * candidate or to queue skipped ones. selectCurrent must run before loadState and before any
 * method that reads current. loadState must run before any method that reads selector, because
 * both fields start unset. buildDescriptor turns all of this into one JSON tree, and equals and
 * hashCode compare those trees.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import org.tinylog.a.W8

/**
 * The constructor argument fixes the owner location, becomes the first element of instances, and
 * is kept as initial for the skipped-candidate nodes in buildDescriptor.
 */
class ToolboxItemState(w: InstalledApp) : BaseModel() {
    private val owner: ChannelLocation = w.location()

    /**
     * Set when loadState fails or finds unknown primary versions; while the owner is not ready,
     * this makes isUnavailable true.
     */
    private var loaded: Boolean = false
    private var status: LicenseStatus = LicenseStatus.UNKNOWN

    /**
     * Maps each version key to its version. addInstance and offerEntry overwrite an existing key,
     * while recordLatest and loadState add a key only if it is absent.
     */
    private val instancesById: MutableMap<Int, AppVersion> = mutableMapOf()
    private val instances: MutableList<InstalledApp> = mutableListOf()

    /**
     * Initialisers run in declaration order, so owner, instances and instancesById are already set
     * here, and the owner location check in addInstance passes for the constructor argument.
     */
    init {
        addInstance(w)
    }

    private var startedAt: java.time.Instant = Instant.EPOCH
    private var finishedAt: java.time.Instant = Instant.EPOCH

    private var flagged: Boolean = false

    private var current: InstalledApp? = null
    /**
     * The single accepted update entry. Once it is set, considerCandidate ignores further entries,
     * but acceptIfMatching can still replace it.
     */
    private var candidate: EntryPath? = null
    private lateinit var selector: PluginFilter

    /**
     * Entries the filter marked SKIPPED. Only the first one is ever used as a target, and only
     * when findUpdateTarget is asked to include candidates.
     */
    private var candidates: MutableList<EntryPath> = mutableListOf()
    private var count: Int = 0

    private var pinned: Boolean = false
    /**
     * Cleared when addInstance rejects an app that has the same owner id at another location;
     * while it is false, buildDescriptor flags a selected version that differs from the current
     * one.
     */
    private var unrestricted: Boolean = true

    private var state: fR = EnvUtils.objectNode()
    private var previousState: fR = EnvUtils.objectNode()

    private var secondary: InstalledApp? = null
    private var fallback: EntryPath? = null

    private var tracker: PatchBundle? = null

    private val visibleInstances: MutableList<InstalledApp> = mutableListOf()

    private val initial: InstalledApp = w

    /**
     * This method needs current and selector to be set. If the filter declines the current entry,
     * no ordering check is made. Otherwise an entry must sort strictly before the current entry,
     * so a compare result of 0 or more returns early, unless the entry has the same group and a
     * matching version. After that, ACCEPTED fills candidate, SKIPPED queues the entry, and any
     * other decision drops it.
     */
    private fun considerCandidate(entry: EntryPath) {
        if (candidate != null) {
            return
        }
        val currentEntry = current!!.entry()
        if (selector.decide(currentEntry) != UpdateDecision.DECLINED) {
            // An entry of the same group with a matching version is considered even if it does not sort ahead
            val sameVersion = currentEntry.groupId() == entry.groupId() &&
                entry.version().matches(currentEntry.version())
            if (!sameVersion && EntryPath.ordering().compare(entry, currentEntry) >= 0) {
                return
            }
        }
        when (selector.decide(entry)) {
            UpdateDecision.ACCEPTED -> candidate = entry
            UpdateDecision.SKIPPED -> candidates.add(entry)
            else -> {}
        }
    }

    fun setPinned(value: Boolean) {
        pinned = value
    }

    /**
     * A rejected app is never stored. Accepted apps are added to both the instance list and the
     * version map, so the two stay in step.
     */
    fun addInstance(app: InstalledApp): Boolean {
        if (app.location() != owner) {
            if (app.ownerId() == getOwnerId()) {
                unrestricted = false
            }
            return false
        }
        instances.add(app)
        instancesById[app.entry().versionKey()] = app.entry().version()
        return true
    }

    /**
     * Works only once the owner is ready and not pinned. It replaces any candidate without asking
     * the filter.
     */
    fun acceptIfMatching(entry: EntryPath) {
        if (!isReady() || pinned) {
            return
        }
        if (getOwnerId() != entry.ownerId()) {
            return
        }
        candidate = entry
    }

    /**
     * Runs only while the owner is neither ready nor unavailable. The snapshot apps are appended
     * after the existing instances, so the loop also records the constructor app. Any app equal to
     * the first element gets the first label, and the rest get the second.
     */
    fun restoreInstances(json: fR, registry: AppRegistry) {
        if (!isReady() && !isUnavailable()) {
            val snapshot = InstanceSnapshot.fromJson(json)
            if (!EnvUtils.isMissing(snapshot.node())) {
                instances.addAll(snapshot.apps())
                for (app in instances) {
                    if (app == instances.first()) {
                        registry.record(app, strings[53], Instant.EPOCH)
                    } else {
                        registry.record(app, strings[57], Instant.EPOCH)
                    }
                }
                W8.i.b(strings[51])
            }
        }
    }

    /**
     * While loading, the registry chooses among all instances; once ready or unavailable, the
     * constructor app at index 0 is always used.
     */
    fun selectCurrent(registry: AppRegistry) {
        if (!isReady() && !isUnavailable()) {
            current = registry.pickCurrent(instances)
            return
        }
        current = instances.first()
    }

    /**
     * A replacement that is not among the instances leaves both secondary and fallback unchanged.
     * The fallback is looked up by the first instance's product id, and only when the registry
     * returns no replacement.
     */
    fun resolveSecondary(registry: AppRegistry) {
        if (!isReady() && !isUnavailable()) {
            val replacement = registry.findReplacement(instances)
            if (replacement != null) {
                if (!instances.contains(replacement)) {
                    return
                }
                secondary = replacement
                return
            }
            fallback = registry.lookupEntry(instances[0].productId())
        }
    }

    /**
     * The entry must share the owner id or list it among its aliases. Its version is recorded even
     * if considerCandidate then drops it, and the result is false on every path.
     */
    fun offerEntry(entry: EntryPath): Boolean {
        if (isUnavailable()) {
            return false
        }
        if (isReady()) {
            return false
        }
        if (getOwnerId() != entry.ownerId() && !entry.aliases().contains(getOwnerId())) {
            return false
        }
        instancesById[entry.versionKey()] = entry.version()
        considerCandidate(entry)
        return false
    }

    /**
     * With no candidate, tracker keeps whatever value it had before.
     */
    fun attachPatches(provider: PatchBundleProvider) {
        candidate?.let { tracker = provider.bundleFor(it) }
    }

    /**
     * Lists of zero or one element are copied as they are. For longer lists, each path in the
     * state array under strings[49] pulls the apps with that canonical install directory to the
     * front, and all other apps follow in their original order. For example, [A, B, C] with paths
     * for C and then A gives [C, A, B].
     */
    fun setInstances(list: List<InstalledApp>) {
        visibleInstances.clear()
        if (list.size <= 1) {
            visibleInstances.addAll(list)
            return
        }

        val list1: MutableList<InstalledApp> = list.toMutableList()
        for (n in EnvUtils.elements(state.a(strings[49]))) {
            val json = EnvUtils.asObject(n)
            if (!EnvUtils.isMissing(json)) {
                val canonicalPath = File(EnvUtils.textValue(json.a(strings[36]))).canonicalPath
                if (canonicalPath.isNotEmpty()) {
                    val (installedAppList, _) = list.partition { it.installDir().canonicalPath == canonicalPath }
                    visibleInstances.addAll(installedAppList)
                    list1.removeAll(installedAppList)
                }
            }
        }

        visibleInstances.addAll(list1)
    }

    /**
     * This turns false as soon as the owner becomes ready, whatever the value of loaded.
     */
    fun isUnavailable(): Boolean {
        return loaded && !isReady()
    }

    fun isReady(): Boolean {
        return owner.isReady()
    }

    fun getCurrent(): InstalledApp = current!!

    fun getState(): fR = state

    fun getStateText(): String = EnvUtils.textValue(state.a(strings[15]), "")

    fun getInstances(): List<InstalledApp> = instances

    fun getPrimaryInfo(): EntryPath = current!!.entry()

    fun getVisibleInstances(): List<InstalledApp> = visibleInstances

    /**
     * Because && binds tighter than ||, the current location is used when the current app is not
     * relocated and shares the entry's owner id, or when no resolver is given. Otherwise the
     * resolver locates the entry, and any Throwable it throws produces null.
     */
    fun findUpdateTarget(includeCandidates: Boolean = false, resolver: LocationResolver? = null): UpdateTarget? {
        val entry = candidate
        if (entry != null) {
            if (!getCurrent().isRelocated() && getCurrent().ownerId() == entry.ownerId() || resolver == null) {
                return UpdateTarget(getCurrent().location(), entry, tracker)
            }
            return try {
                UpdateTarget(resolver.locate(entry), entry, tracker)
            } catch (e: Throwable) {
                null
            }
        }
        return if (candidates.isNotEmpty() && includeCandidates) {
            UpdateTarget(getCurrent().location(), candidates.first(), tracker)
        } else {
            null
        }
    }

    fun getSecondary(): InstalledApp? = secondary

    /**
     * The fallback target always uses the current location and has no patch tracker.
     */
    fun getFallbackTarget(): UpdateTarget? {
        return fallback?.let { UpdateTarget(getCurrent().location(), it, null) }
    }

    fun getOwnerId(): String = owner.id()

    fun getOwner(): ChannelLocation = owner

    fun getOwnerName(): String = owner.name()

    fun getPreviousState(): fR = previousState

    /**
     * Skipped candidates do not count here, because findUpdateTarget is called with its default of
     * false.
     */
    fun hasFlaggedTarget(): Boolean {
        return EnvUtils.booleanValue(state.a(strings[27]), false) && findUpdateTarget() != null
    }

    fun getCount(): Int = count

    fun setCount(value: Int) {
        count = value
    }

    /**
     * Adds the filter's selected version only if it is known and its key is absent.
     */
    fun recordLatest() {
        val nx = selector.selectedVersion()
        if (nx != null) {
            val key = nx.key()
            if (nx.isKnown() && !instancesById.containsKey(key)) {
                instancesById[key] = nx
            }
        }
    }

    /**
     * state is replaced before parsing, so it keeps the new value even when parsing fails. In the
     * failure path the filter is rebuilt from getCurrent(), so current must already be set. Both
     * that failure and an unknown primary version set loaded, which makes the item unavailable
     * until the owner is ready.
     */
    fun loadState(r: fR) {
        state = r
        try {
            selector = PluginFilter.fromJson(state)
            val nx = selector.selectedVersion()
            if (nx != null && !instancesById.containsKey(nx.key())) {
                instancesById[nx.key()] = nx
            }
        } catch (e: Throwable) {
            loaded = true
            selector = PluginFilter.forApp(getCurrent())
            W8.i.a(e, strings[3] + owner)
        }
        if (!getPrimaryInfo().baseVersion().isKnown() || !getPrimaryInfo().version().isKnown()) {
            W8.i.a(strings[34] + owner)
            loaded = true
        }
    }

    fun setPreviousState(r: fR) {
        previousState = r
    }

    fun isCurrent(r: fR): Boolean {
        val n = r.a(strings[59])
        if (!n.d()) {
            return false
        }
        return current!!.matches(EnvUtils.asObject(n))
    }

    /**
     * Searches only visibleInstances, so nothing is found before setInstances has been called. The
     * first instance whose serialized entry equals the given object wins.
     */
    fun findInstance(r: fR): InstalledApp? {
        val r1 = EnvUtils.asObject(r.a(strings[56]))
        for (oVar in getVisibleInstances()) {
            if (oVar.entry().toJson(true) == r1) {
                return oVar
            }
        }
        return null
    }

    /**
     * Rebuilds the whole tree on every call and needs both current and selector to be set.
     */
    fun buildDescriptor(extra: ExtraInfoSource? = null): fR {
        val r = BaseModel.appToJson(current!!)
        r.a(strings[47], strings[40] + current!!.entry().ownerId() + current!!.versionLabel())
        r.a(strings[2], true)
        if (extra != null) {
            BaseModel.mergeExtra(extra.extraFor(current!!), r)
        }
        r.a(strings[22], TimeFormat.format(current!!.installTime()))
        r.a(strings[37], current!!.installTime())

        val instanceList = EnvUtils.arrayNode()
        var firstVisible: fR? = null
        val instancesByKey = EnvUtils.objectNode()
        getVisibleInstances().forEachIndexed { index, app ->
            val node = BaseModel.appToJson(app)
            val hidden = EnvUtils.booleanValue(app.entry().toJson().a(strings[55]))
            val key = EnvUtils.textValue(app.entry().toJson().a(strings[63]))
            if (hidden) {
                node.a(strings[60], true)
            }
            // Each instance node is labelled with its position in the visible list, for example
            // index 2 gives strings[38] followed by 2.
            node.a(strings[20], strings[38] + index)
            instanceList.a(node)
            if (!hidden && firstVisible == null) {
                firstVisible = node
            }
            if (key != "") {
                instancesByKey.c(key, node)
            }
        }
        r.c(strings[52], instancesByKey)
        // With at most one visible instance, only the first non-hidden node is stored; with more
        // than one, the whole list is stored instead. A single hidden instance gives neither.
        if (firstVisible != null && instanceList.b() <= 1) {
            r.c(strings[19], firstVisible)
        }
        if (instanceList.b() > 1) {
            r.c(strings[39], instanceList)
        }
        if (!EnvUtils.isMissing(state)) {
            r.c(strings[61], state)
        }
        r.c(strings[66], previousState)

        // An accepted candidate always wins, and the first skipped candidate is written, under a
        // different key, only when no accepted target exists.
        val target = findUpdateTarget()
        if (target != null) {
            r.c(strings[41], BaseModel.targetToJson(target))
        } else {
            val candidateTarget = findUpdateTarget(true)
            if (candidateTarget != null) {
                r.c(strings[28], BaseModel.targetToJson(candidateTarget))
            }
        }

        // Produces one node per skipped candidate, each filled from the initial app's display name
        // and product id.
        val candidateNodes = candidates.map {
            EnvUtils.objectOf(
                strings[42] to initial.entry().displayName(),
                strings[64] to initial.productId()
            )
        }
        r.c(strings[32], EnvUtils.arrayNode(candidateNodes))

        // A secondary instance takes precedence, so the fallback entry is written only when there
        // is no secondary.
        if (secondary != null) {
            r.c(strings[43], BaseModel.appToJson(secondary!!))
        } else if (fallback != null) {
            r.c(strings[11], BaseModel.entryToJson(fallback!!))
        }
        if (isReady()) {
            r.a(strings[6], true)
        }
        if (isUnavailable()) {
            r.a(strings[21], true)
        }
        r.a(strings[44], current!!.entry().buildNumber())

        val timing = EnvUtils.objectNode()
        if (TimeFormat.isSet(startedAt)) {
            timing.a(strings[54], startedAt.toEpochMilli())
        }
        timing.a(strings[48], LicenseDisplay.describe(status))
        timing.a(strings[17], flagged)
        r.c(strings[1], timing)

        r.a(strings[29], current!!.isUpdatable())
        // Pinned is reported only for an updatable current app.
        r.a(strings[7], pinned && current!!.isUpdatable())

        val settings = EnvUtils.objectNode()
        val versions = EnvUtils.objectNode()
        val selected = selector.selectedVersion()
        // With no selected version, 0 stands in as the key, and that 0 is then compared with the
        // current and recorded keys.
        val selectedKey = selected?.key() ?: 0
        if (selected != null) {
            versions.c(strings[58], EnvUtils.objectOf())
        }
        if (!unrestricted && selectedKey != current!!.entry().versionKey()) {
            r.a(strings[8], true)
        }

        val versionList = EnvUtils.arrayNode()
        // Versions are listed in descending key order; for example, keys 3, 7 and 5 appear as 7,
        // 5, 3. Each item holds a copy of the filter with that version selected, so the caller can
        // apply it directly.
        for (key in instancesById.keys.sorted().reversed().toMutableList()) {
            val version = instancesById[key]!!
            val item = EnvUtils.objectOf(
                strings[23] to version.label(),
                strings[50] to PluginFilter(selector).also { it.selectVersion(version) }.toJson(state)
            )
            if (selectedKey == key) {
                item.a(strings[46], true)
            }
            versionList.a(item)
        }
        versions.c(strings[33], versionList)
        settings.c(strings[24], versions)

        // This node records whether the filter pins a version, and holds a filter copy reset to
        // the current app's base version.
        val selectedNode = EnvUtils.objectOf(
            strings[46] to (selector.pinnedVersion() != null),
            strings[50] to PluginFilter(selector).also { it.selectVersion(current!!.entry().baseVersion()) }.toJson(state)
        )
        settings.c(strings[18], selectedNode)
        r.c(strings[45], settings)
        return r
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ToolboxItemState) {
            return false
        }
        // Two items are equal only when their full descriptors match, so both must have current
        // and selector set. hashCode uses the same tree, which keeps it consistent with equals.
        return buildDescriptor() == other.buildDescriptor()
    }

    override fun hashCode(): Int {
        return buildDescriptor().hashCode()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        private val comparator: Comparator<ToolboxItemState> = NameOrderComparator.INSTANCE

        @JvmStatic
        fun comparatorOf(): Comparator<ToolboxItemState> {
            return comparator
        }

        // The string table is stored XOR-encoded in two blocks; every entry is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(67)
            val next = decodeBlock("", '\u0007', 9, result, 0)
            decodeBlock("", '\u000f', 31, result, next)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * The first piece's length is passed in, and each later piece is preceded by a single
         * character whose code gives its length. The return value is the next free slot, so the
         * second block continues where the first one stopped.
         */
        private fun decodeBlock(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = 0
            while (true) {
                out[index++] = decode(key, unmask(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character strings get this extra XOR; longer values are returned
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters by position, and each character is XORed
                // with the key combined with that mask.
                val mask = when (i % 7) {
                    0 -> 119
                    1 -> 40
                    2 -> 45
                    3 -> 34
                    4 -> 26
                    5 -> 76
                    else -> 106
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
