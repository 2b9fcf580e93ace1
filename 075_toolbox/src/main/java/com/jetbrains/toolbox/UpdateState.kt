/*
 * Tracks the update state of one channel location. It starts from an initial item, gathers
 * candidate items from the same location, keeps a map from version codes to versions, and settles
 * on a current item plus an optional offered release, replacement or rollback. All of this is
 * rendered into one request object by buildRequest, which equals and hashCode also use.
 * selectCandidate must run before loadSettings, because loadSettings reads getCurrent.
 * loadSettings must run before anything that uses the lateinit filter, namely considerSelection,
 * recordCurrentVersion and buildRequest.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import org.tinylog.a.W7

class UpdateState(private val initial : AppItem) : ArtifactRegistry() {

    /**
     * Fixed at construction from the initial item; acceptCandidate rejects items whose location
     * differs from it.
     */
    private val source : ChannelLocation = initial.getLocation()
    /**
     * Set when the settings cannot be turned into a filter or the selected release has an invalid
     * version; isBlocked reports it only while the location is enabled.
     */
    private var failed : Boolean = false
    private var state : ChannelStatus = ChannelStatus.UNKNOWN

    /**
     * Keyed by version code. acceptCandidate and matchesRequest overwrite an existing code, while
     * loadSettings and recordCurrentVersion only add codes not yet present.
     */
    private val knownVersions : MutableMap<Int, Version> = mutableMapOf()
    /**
     * Its first element is the initial item, added by the init block, so candidates.first() in
     * selectCandidate and selectFallback never sees an empty list.
     */
    private val candidates : MutableList<AppItem> = mutableListOf()

    /**
     * Property initializers and init blocks run in declaration order, so the fields declared below
     * still hold their JVM defaults here; adding the initial item touches only source, candidates
     * and knownVersions, which are already set.
     */
    init {
        acceptCandidate(initial)
    }

    private var checkedAt : Instant = Instant.EPOCH!!
    private var modifiedAt : Instant = Instant.EPOCH!!
    private var hasSelection : Boolean = false

    private var current : AppItem? = null
    /**
     * Once set, considerSelection does nothing more; updateSelection may still overwrite it.
     */
    private var selectedCandidate : ItemId? = null
    private lateinit var filter : UpdateFilter

    /**
     * Receives releases the filter marks as SKIPPED; currentOffer uses the first one as a recovery
     * offer.
     */
    private val skipped : MutableList<ItemId> = mutableListOf()
    private var sequence : Int = 0
    private var locked : Boolean = false
    /**
     * Cleared when an item on this channel but at another location is rejected, which makes
     * buildRequest emit an extra flag.
     */
    private var first : Boolean = true
    private var parent : fR = JsonUtils.objectNode()
    private var configuration : fR = JsonUtils.objectNode()
    private var replacement : AppItem? = null
    /**
     * selectFallback sets at most one of replacement and rollback per call, and buildRequest emits
     * replacement in preference to rollback.
     */
    private var rollback : ItemId? = null
    private var adaptation : ItemGroup? = null
    private val visible : MutableList<AppItem> = mutableListOf()

    fun setLocked(isLocked: Boolean) {
        locked = isLocked
    }

    /**
     * Foreign items are never stored. For example, an item from another location on the same
     * channel returns false and clears first, and one on a different channel just returns false.
     */
    fun acceptCandidate(appItem: AppItem) : Boolean {
        if (appItem.getLocation() != source) {
            if (appItem.getChannel() == this.getChannel()) {
                first = false
            }
            return false
        }
        candidates.add(appItem)
        knownVersions[appItem.getRelease().getVersionCode()] = appItem.getRelease().getVersion()
        return true
    }

    /**
     * Accepts the selection only while the location is disabled and not locked, and only for a
     * release on this state's channel.
     */
    fun updateSelection(itemId: ItemId) {
        if (isDisabled() && !locked) {
            if (getChannel() != itemId.getChannel()) {
                return
            }
            selectedCandidate = itemId
        }
    }

    /**
     * After appending the parsed items, it records every candidate, including ones held before,
     * not only the new ones. Each item equal to the first candidate gets one marker and all others
     * get another, all stamped with Instant.EPOCH.
     */
    fun handleRequest(patch : fR, accessor: HistoryStore) {
        if (isDisabled() || isBlocked()) {
            return
        }
        val parsed = SortHelper.parse(patch)
        if (!JsonUtils.isEmpty(parsed.getData())) {
            candidates.addAll(parsed.getItems())
            candidates.forEach {
                if (it == candidates.first()) {
                    accessor.record(it, strings[41], Instant.EPOCH)
                } else {
                    accessor.record(it, strings[59], Instant.EPOCH)
                }
            }
            W7.i.b(strings[51])
        }
    }

    /**
     * A disabled or blocked state bypasses the history store and falls back to the first
     * candidate, which is the initial item.
     */
    fun selectCandidate(accessor: HistoryStore) {
        if (isDisabled() || isBlocked()) {
            current = candidates.first()
            return
        }
        current = accessor.selectCurrent(candidates)
    }

    /**
     * If filter construction throws, the filter is rebuilt from the current item, so current must
     * already be set. The version validity check runs on both paths and can set failed on its own.
     */
    fun loadSettings(extra : fR) {
        parent = extra
        try {
            filter = UpdateFilter.fromSettings(parent)
            val forced = filter.getForcedVersion()
            if (forced != null) {
                // A forced version is added only when its code is still unknown, so a version
                // already recorded under that code wins.
                if (!knownVersions.containsKey(forced.getCode())) {
                    knownVersions[forced.getCode()] = forced
                }
            }
        } catch (e: Throwable) {
            failed = true
            filter = UpdateFilter.forItem(this.getCurrent())
            W7.i.a(e, strings[63] + source)
        }
        if (!getSelectedRelease().getRequiredVersion().isValid() || !getSelectedRelease().getVersion().isValid()) {
            W7.i.a(strings[30] + source)
            failed = true
        }
    }

    /**
     * If the store returns an item that is not among the candidates, it returns without looking up
     * a rollback either. The rollback is only sought when no replacement is returned, and it is
     * keyed by the first candidate's id.
     */
    fun selectFallback(accessor: HistoryStore) {
        if (isDisabled() || isBlocked()) {
            return
        }
        val fallback = accessor.findReplacement(candidates)
        if (fallback != null) {
            if (!candidates.contains(fallback)) {
                return
            }
            replacement = fallback
            return
        }
        rollback = accessor.findRollback(candidates[0].getId())
    }

    fun setExtraSettings(extra : fR) {
        configuration = extra
    }

    /**
     * The result is false on every path. What the method actually does is record main's version
     * and offer main to considerSelection when main is on this channel, either as its own channel
     * or in its channel list.
     */
    fun matchesRequest(main : ItemId) : Boolean {
        if (isBlocked()) {
            return false
        }
        if (isDisabled()) {
            return false
        }
        if (getChannel() != main.getChannel() && !main.getChannels().contains(getChannel())) {
            return false
        }
        knownVersions[main.getVersionCode()] = main.getVersion()
        considerSelection(main)
        return false
    }

    /**
     * When the current release is not declined, main is kept for filtering only if it has the same
     * name and a matching version, or if it compares lower than current. Otherwise it returns
     * early. For example, with current declined, the comparison is skipped and main goes straight
     * to filter.evaluate.
     */
    private fun considerSelection(main : ItemId) {
        if (selectedCandidate != null) {
            return
        }
        if (filter.evaluate(current!!.getRelease()) != FilterDecision.DECLINED) {
            if (current?.getRelease()?.getName() != main.getName() ||
                !main.getVersion().matches(current!!.getRelease().getVersion())) {
                if (ItemId.comparator().compare(main, current?.getRelease()) >= 0) {
                    return
                }
            }
        }
        when (filter.evaluate(main)) {
            FilterDecision.ACCEPTED -> {
                selectedCandidate = main
            }
            FilterDecision.SKIPPED -> {
                skipped.add(main)
            }
            else ->{
                return
            }
        }
    }

    /**
     * Does nothing without a selected candidate, so call it after selection settles, because
     * currentOffer passes adaptation on.
     */
    fun applyPolicy(nn1: PatchResolver) {
        selectedCandidate?.let { adaptation = nn1.resolve(it) }
    }

    // Items that sit in a directory listed in the settings come first, the rest keep their order.
    fun filterCandidates(icons: List<AppItem>) {
        // With zero or one item the settings are not read at all. Canonical paths are compared, so
        // different spellings of the same directory still match.
        visible.clear()
        if (icons.size <= 1) {
            visible.addAll(icons)
            return
        }
        val remaining = icons.toMutableList()
        for (seedName in JsonUtils.elements(parent.a(strings[22]))) {
            val record = JsonUtils.asObject(seedName)
            if (!JsonUtils.isEmpty(record)) {
                val pathSamples = File(JsonUtils.asText(record.a(strings[45]))).canonicalPath

                if (pathSamples.isNotEmpty()) {
                    val ordered = icons.partition { item ->
                        item.getDirectory().canonicalPath == pathSamples
                    }

                    visible.addAll(ordered.first)
                    remaining.removeAll(ordered.first)
                }
            }
        }
        visible.addAll(remaining)
    }

    /**
     * Unlike loadSettings, this also requires the forced version to be valid before it is
     * recorded.
     */
    fun recordCurrentVersion() {
        filter.getForcedVersion()?.let { candidate ->
            val key = candidate.getCode()
            if (candidate.isValid() && !knownVersions.containsKey(key)) {
                knownVersions[key] = candidate
            }
        }
    }

    /**
     * A disabled location is never reported as blocked, even after a failure.
     */
    fun isBlocked() : Boolean {
        return failed && !isDisabled()
    }

    fun isDisabled() : Boolean {
        return source.isDisabled()
    }

    /**
     * Requires both current and filter to be set. It starts from the JSON of current, optionally
     * merges the custom home's entry for current, and then appends paths, the visible items,
     * offers, status and version data.
     */
    fun buildRequest(customHome: ItemRegistry? = null) : fR = ArtifactRegistry.itemToJson(current!!).apply {
        a(strings[0], strings[60] + current!!.getRelease().getChannel() + "" + current!!.getIdentifier())
        a(strings[42], true)
        customHome?.let {
            ArtifactRegistry.mergeInto(it.lookup(current!!), this)
        }
        a(strings[24], FileUtils.normalize(current!!.getPath()))
        a(strings[66], current!!.getPath())

        val groupedTools = JsonUtils.arrayNode()
        var defaultTool : fR? = null
        val packageTool = JsonUtils.objectNode()

        // Each visible item gets an index-based identifier. The first item without the rollback
        // flag becomes defaultTool, and items with a non-empty package key are also collected in
        // packageTool under that key.
        visible.forEachIndexed { index, item ->
            val version = ArtifactRegistry.itemToJson(item)
            val isRollback = JsonUtils.asBoolean(item.getRelease().toJson().a(strings[18]))
            val version3 = JsonUtils.asText(item.getRelease().toJson().a(strings[54]))

            if (isRollback) {
                version.a(strings[55], true)
            }

            version.a(strings[11], strings[36] + index)

            groupedTools.a(version)

            if (!isRollback && defaultTool == null) {
                defaultTool = version
            }

            if (version3 != "") {
                packageTool.c(version3, version)
            }
        }
        c(strings[32], packageTool)
        // A single default entry is written only when the grouped list holds at most one item; the
        // full list is written only when it holds more.
        if (defaultTool != null && groupedTools.b() <= 1) {
            c(strings[50], defaultTool)
        }
        if (groupedTools.b() > 1) c(strings[21], groupedTools)
        if (!JsonUtils.isEmpty(parent)) c(strings[23], parent)
        c(strings[46], configuration)
        // A real offer takes priority; the recovery offer, built from the first skipped release,
        // is used only when no candidate is selected.
        val offer = currentOffer()
        if (offer != null) {
            c(strings[65], ArtifactRegistry.offerToJson(offer))
        } else {
            currentOffer(true)?.let { recovery ->
                c(strings[26], ArtifactRegistry.offerToJson(recovery))
            }
        }
        // Holds one entry per skipped release, and each entry's values are taken from the initial
        // item.
        val skippedData = JsonUtils.arrayNode(
            skipped.map { _ ->
                JsonUtils.objectOf(
                    strings[43] to initial.getRelease().getBuildCode(),
                    strings[15] to initial.getId()
                )
            }
        )
        c(strings[8], skippedData)

        if (replacement != null) {
            c(strings[47], ArtifactRegistry.itemToJson(replacement!!))
        } else if (rollback != null) {
            c(strings[61], ArtifactRegistry.releaseToJson(rollback!!))
        }

        if (isDisabled()) {
            a(strings[31], true)
        }

        if (isBlocked()) {
            a(strings[20], true)
        }

        a(strings[12], current!!.getRelease().getDisplayName())

        JsonUtils.objectNode().also { co ->
            if (FileUtils.isSet(checkedAt)) {
                co.a(strings[2], checkedAt.toEpochMilli())
            }
            co.a(strings[19], StatusFormat.format(state))
            co.a(strings[27], hasSelection)
            c(strings[25], co)
        }

        a(strings[17], current!!.isEnabled())
        // The locked flag is reported only while current is enabled.
        a(strings[9], locked && current!!.isEnabled())

        val co6 = JsonUtils.objectNode()
        val co2 = JsonUtils.objectNode()
        val forced = filter.getForcedVersion()
        // Falls back to 0 when no version is forced.
        val co5 = forced?.getCode() ?: 0
        if (forced != null) {
            co2.c(strings[64], JsonUtils.objectOf())
        }

        // With no forced version, co5 is 0. If the current version code is 231, then 0 differs
        // from 231, so the flag is set whenever first was cleared.
        if (!first &&
            co5 != current!!.getRelease().getVersionCode()) {
            a(strings[1], true)
        }

        val co7 = JsonUtils.arrayNode()
        // Codes are emitted in ascending order. Each entry is described by a new UpdateFilter
        // built from filter with that version applied, and the entry whose code equals the forced
        // code is marked.
        knownVersions.keys.sorted().forEach { key ->
            val memo = knownVersions[key]!!

            val itemJson = JsonUtils.objectOf(
                strings[57] to memo.getName(),
                strings[37] to UpdateFilter(filter).apply { applyVersion(memo) }.describe(parent)
            )
            if (co5 == key) {
                itemJson.a(strings[28], true)
            }
            co7.a(itemJson)
        }

        co2.c(strings[5], co7)
        co6.c(strings[62], co2)
        // Uses the current release's required version and marks whether the filter has an
        // override.
        val currentJson = JsonUtils.objectOf(
            strings[28] to (filter.getOverride() != null),
            strings[37] to UpdateFilter(filter).apply {
                applyVersion(current!!.getRelease().getRequiredVersion())
            }.describe(parent)
        )
        co6.c(strings[40], currentJson)
        c(strings[33], co6)
    }

    fun matchesCurrent(request : fR) : Boolean {
        // Returns false when the looked-up entry fails the check below; otherwise the decision is
        // left to current.matches, so current must be set.
        val node : fN = request.a(strings[52])
        if (!node.d()) {
            return false
        }
        return current!!.matches(JsonUtils.asObject(node))
    }

    /**
     * Linear search over the visible list; the first release whose JSON equals the requested entry
     * wins, and it returns null when nothing matches or filterCandidates has not run.
     */
    fun findVisible(request : fR) : AppItem? {
        val list = getVisible()
        val target = JsonUtils.asObject(request.a(strings[49]))
        for (item in list) {
            if (item.getRelease().toJson(true) == target) {
                return item
            }
        }
        return null
    }

    fun getSequence() : Int {
        return sequence
    }

    fun setSequence(sequence: Int) {
        this.sequence = sequence
    }

    fun getCurrent() : AppItem {
        // Throws until selectCandidate has run.
        return current ?: throw NullPointerException()
    }

    fun getSettings() : fR {
        return parent
    }

    fun getTitle() : String {
        return JsonUtils.asText(parent.a(strings[13]), "")
    }

    fun getCandidates() : MutableList<AppItem> {
        return candidates
    }

    fun getSelectedRelease(): ItemId {
        return getCurrent().getRelease()
    }

    fun getVisible(): MutableList<AppItem> {
        return visible
    }

    /**
     * Because && binds tighter than ||, the offer uses the current location when current is
     * unmanaged and on the candidate's channel, or when no suggest manager is given. Otherwise the
     * location comes from suggest.locate, and any throwable yields null.
     */
    fun currentOffer(allowRecovery: Boolean = false, suggest : LocalToolManager? = null) : EntryPair? {
        val candidate = selectedCandidate
        if (candidate != null) {
            if (!getCurrent().isManaged() && getCurrent().getChannel() == candidate.getChannel() || suggest == null) {
                return EntryPair(
                    getCurrent().getLocation(),
                    candidate,
                    adaptation
                )
            }
            return try {
                EntryPair(
                    suggest.locate(candidate),
                    candidate,
                    adaptation
                )
            } catch (e: Throwable) {
                null
            }
        }
        if (skipped.isNotEmpty() && allowRecovery) {
            return EntryPair(getCurrent().getLocation(), skipped.first(), adaptation)
        }
        return null
    }

    fun getNext() : AppItem? {
        return replacement
    }

    /**
     * A rollback offer carries no adaptation.
     */
    fun getFallbackOffer(): EntryPair? {
        val target = rollback ?: return null
        return EntryPair(getCurrent().getLocation(), target, null)
    }

    fun getChannel() : String {
        return source.getChannel()
    }

    fun getSource() : ChannelLocation {
        return source
    }

    fun getDescription() : String {
        return source.getDescription()
    }

    fun getExtraSettings() : fR {
        return configuration
    }

    /**
     * True only when the settings flag is present and true, and a non-recovery offer exists.
     */
    fun hasPending(): Boolean {
        return JsonUtils.asBoolean(parent.a(strings[14]), false) && currentOffer(false, null) != null
    }

    /**
     * Builds both requests in full, so both states need current and filter set; hashCode derives
     * from the same request, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other is UpdateState &&
                buildRequest() == other.buildRequest()
    }

    override fun hashCode(): Int {
        return buildRequest().hashCode()
    }

    companion object {
        private val strings : Array<String>

        // Builds the string table from the encoded literals.
        init {
            // Sized for the 67 indices that the class reads from strings.
            val decoded = arrayOfNulls<String>(67)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunk = 3
            var offset = -1
            // Each chunk is preceded by one character whose code gives the chunk's length. The
            // first pass uses key 25, then the offsets are reset and the second pass uses key 77.
            outer@ while (true) {
                var key = 25
                offset++
                var part = encoded.substring(offset, offset + chunk)
                var stage = -1
                while (true) {
                    val text = decryptString(key, toKeyChars(part))
                    if (stage == 0) {
                        decoded[count++] = text
                        offset += chunk
                        if (offset >= length) {
                            break@outer
                        }
                        chunk = encoded[offset].code
                    } else {
                        decoded[count++] = text
                        offset += chunk
                        if (offset < length) {
                            chunk = encoded[offset].code
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunk = 14
                        offset = -1
                    }
                    key = 77
                    offset++
                    part = encoded.substring(offset, offset + chunk)
                    stage = 0
                }
            }
            // The cast assumes every slot was filled by the loop.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Unchecked cast of a shared comparator instance to this type.
         */
        @JvmStatic
        val ORDER : Comparator<UpdateState> = NameOrderComparator.INSTANCE as Comparator<UpdateState>

        /**
         * Only one-character inputs get an extra xor before decryptString; longer inputs pass
         * through unchanged.
         */
        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with the key combined with one of seven values chosen by
         * position modulo 7; for example, index 8 uses the entry for remainder 1. The result is
         * interned.
         */
        private fun decryptString(lines: Int, value: CharArray): String {
            val size = value.size
            run {
                var i = 0
                while (size > i) {
                    val ch = value[i].code
                    value[i] = ((
                            ch xor (
                                    lines xor (
                                            when (i % 7) {
                                                0 -> 0x3e
                                                1 -> 0x75
                                                2 -> 0x53
                                                3 -> 0x55
                                                4 -> 0x3c
                                                5 -> 0x5b
                                                else -> 0x6b
                                            }
                                            )
                                    )
                            )).toChar()
                    i++
                }
            }
            return String(value).intern()
        }
    }
}
