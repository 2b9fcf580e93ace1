/*
 * Tracks update state for the installed apps of one account. Apps enter through addApp, a policy
 * is read in load, releases are screened by registerIfMatches or considerCandidate into one best
 * update or a pending list, and toJson renders the whole state. The expected order is
 * construction, chooseCurrent, then load, because load's fallback policy and validity check
 * dereference current, and later calls rely on the lateinit policy. equals and hashCode call
 * toJson, so they need both current and policy set as well.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W9
import java.io.File
import java.time.Instant
import java.util.Comparator
import java.util.LinkedHashMap
import kotlin.b.sV

class AppUpdateState(private val initial: InstalledApp) : JsonModel() {

    /**
     * Fixed from the first app; addApp accepts only apps whose account equals this one.
     */
    private val account: Account = initial.getAccount()

    // set when the update policy cannot be read or the current release's versions are not valid
    private var failed: Boolean = false

    private var status: ListingStatus = ListingStatus.UNKNOWN

    /**
     * Maps build id to version. addApp and registerIfMatches overwrite an existing id, while load
     * and recordLatest add an id only when it is absent; toJson emits one builds entry per key.
     */
    private val installedById: MutableMap<Int, BuildVersion> = LinkedHashMap()

    private val apps: MutableList<InstalledApp> = mutableListOf()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must come
     * after apps and installedById, which addApp writes to.
     */
    init {
        addApp(initial)
    }

    private var lastChecked: Instant = Instant.EPOCH

    private var lastUpdated: Instant = Instant.EPOCH

    private var forced: Boolean = false

    private var current: InstalledApp? = null

    /**
     * Holds at most one release; once set, offerRelease ignores further offers, but
     * considerCandidate can still replace it.
     */
    private var best: Release? = null

    private lateinit var policy: UpdatePolicy

    /**
     * Collects releases the policy marked SKIPPED; findBest reports only its first element, and
     * only when asked to.
     */
    private var pending: MutableList<Release> = mutableListOf()

    /**
     * The sort key read by ORDER.
     */
    private var position: Int = 0

    private var suppressed: Boolean = false

    // cleared when an app of another account carries this account's id
    private var unchanged: Boolean = true

    /**
     * Settings object given to load; reorder, getDisplayName, isRestartNeeded and toJson read
     * fields from it.
     */
    private var file: fR = objectNode()

    private var metadata: fR = objectNode()

    private var selected: InstalledApp? = null

    private var fallback: Release? = null

    private var pathInfo: UpdatePath? = null

    private val ordered: MutableList<InstalledApp> = mutableListOf()

    companion object {
        // strings are kept encoded and decoded once when the class loads
        private val strings: Array<String> = run {
            // Each of the two passes walks a data string chunk by chunk. The first chunk length
            // comes from the starting chunkLength, and after each chunk the char at offset gives
            // the next length. Starting offset at -1 makes the first increment land on 0, and
            // later increments skip the length char.
            val table = arrayOfNulls<String>(67)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\n'.code
            var offset = -1
            while (true) {
                offset++
                table[count++] = decryptString(107, toKeyChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                } else {
                    break
                }
            }
            data = ""
            dataLength = data.length
            chunkLength = '\u0007'.code
            offset = -1
            while (true) {
                offset++
                table[count++] = decryptString(120, toKeyChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Sorts ascending by position; states with equal positions compare as equal.
        private val ORDER: Comparator<AppUpdateState> = Comparator { first, second ->
            first.getPosition().compareTo(second.getPosition())
        }

        @JvmStatic
        fun getComparator(): Comparator<AppUpdateState> { return ORDER }

        // A single-char chunk gets an extra xor before decoding, while longer chunks pass through
        // unchanged.
        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        // Each char is xored with the key combined with one of seven masks chosen by index modulo
        // 7; the result is interned.
        private fun decryptString(key: Int, chars: CharArray): String {
            val k: Int = key
            for (i: Int in 0 until chars.size) {
                val mask: Int = (when (i % 7) {
                    0 -> 113
                    1 -> 95
                    2 -> 70
                    3 -> 16
                    4 -> 19
                    5 -> 31
                    else -> 62
                })
                chars[i] = (chars[i].code.xor(k.xor(mask))).toChar()
            }
            return String(chars).intern()
        }
    }

    // keeps the release as the best update or as a pending one, as the policy decides
    private fun offerRelease(release: Release) {
        // Only the first release that reaches best is kept; later offers return at once.
        if (best != null) return
        // Unless the policy declines the current release, a candidate is dropped when it is not
        // the same family and build as current and the version comparator puts it at or after
        // current. Only same-build releases or ones comparing below current go on.
        if (policy.decide(current!!.getRelease()) != UpdateDecision.DECLINED) {
            val sameBuild = current?.getRelease()?.getFamily() == release.getFamily() &&
                release.getVersion().isSameBuild(current!!.getRelease().getVersion())
            if (!sameBuild && Release.versionComparator().compare(release, current?.getRelease()) >= 0) return
        }
        // ACCEPTED makes the release the best and stops. SKIPPED falls through to pending. Any
        // other decision drops the release.
        when (policy.decide(release)) {
            UpdateDecision.ACCEPTED -> {
                best = release
                return
            }
            UpdateDecision.SKIPPED -> {
            }
            else -> return
        }
        pending.add(release)
    }

    fun setSuppressed(value: Boolean) {
        suppressed = value
    }

    /**
     * Returns true and records the build only for apps of this account. A foreign app whose
     * account code equals this account's code clears unchanged, which later lets toJson emit its
     * build-mismatch flag.
     */
    fun addApp(app: InstalledApp): Boolean {
        if (app.getAccount() == account) {
            apps.add(app)
            installedById[app.getRelease().getBuildId()] = app.getRelease().getVersion()
            return true
        } else {
            if (app.getAccountCode() == getAccountId()) unchanged = false
            return false
        }
    }

    /**
     * Used only for external accounts that are not suppressed and whose code matches the release.
     * Unlike offerRelease, it overwrites any best already chosen.
     */
    fun considerCandidate(release: Release) {
        if (!isExternal()) return

        if (suppressed) return

        if (getAccountId() != release.getAccountCode()) return

        best = release
    }

    /**
     * Does nothing for external or failed states, or when the sorter node is null. Every app gets
     * a history record at Instant.EPOCH, with one label for the app equal to sV.d(apps) and
     * another for the rest.
     */
    fun writeState(json: fR, history: HistoryStore) {
        if (isExternal()) return
        else if (hasErrors()) return

        val sorter = ItemSorter.fromJson(json)
        if (isNullNode(sorter.getNode())) return

        sV.a(apps, sorter.getItems())

        for (app: InstalledApp in apps) {
            if (app == sV.d(apps)) history.record(app, strings[62], Instant.EPOCH)
            else history.record(app, strings[19], Instant.EPOCH)
        }
        W9.b(strings[66])
    }

    /**
     * Must run before anything that reads current through !!, including load. External or failed
     * states take sV.d(apps); otherwise the history store picks among apps.
     */
    fun chooseCurrent(history: HistoryStore) {
        if (isExternal()) {
            current = sV.d(apps)
            return
        }

        if (hasErrors()) {
            current = sV.d(apps)
            return
        }

        current = history.pickCurrent(apps)
    }

    /**
     * Any Throwable while parsing marks the state failed and builds a policy from getCurrent().
     * That call, and the validity check below, throw if chooseCurrent has not run.
     */
    fun load(json: fR) {
        file = json
        try {
            policy = UpdatePolicy.fromJson(file)

            val version: BuildVersion? = policy.getCurrentVersion()
            if (version != null) {
                if (!installedById.containsKey(version.getId())) {
                    installedById[version.getId()] = version
                }
            }
        } catch (e: Throwable) {
            failed = true
            policy = UpdatePolicy.forApp(getCurrent())
            W9.a(e, strings[53].plus(account))
        }

        // If either the base version or the version of the current release is invalid, the state
        // is failed. For non-external accounts, hasErrors is then true, and writeState,
        // chooseSelected and registerIfMatches become no-ops.
        if (!getCurrentRelease().getBaseVersion().isValid() || !getCurrentRelease().getVersion().isValid()) {
            W9.a(strings[54].plus(account))
            failed = true
        }
    }

    /**
     * A cached pick is kept only if it is one of apps. If a cached pick exists but is not in apps,
     * the method returns without setting a fallback. apps[0] exists because init always adds the
     * initial app.
     */
    fun chooseSelected(history: HistoryStore) {
        if (isExternal()) return
        else if (hasErrors()) return

        val cached: InstalledApp? = history.pickSelected(apps)
        if (cached != null) {
            if (!apps.contains(cached)) return

            selected = cached
            return
        }
        fallback = history.findRelease(apps[0].getChannel())
    }

    fun setMetadata(value: fR) {
        metadata = value
    }

    /**
     * Accepts a release whose primary account code matches, or whose code list contains this
     * account. Each accepted build is recorded before being offered. The method returns false on
     * every path.
     */
    fun registerIfMatches(release: Release): Boolean {
        return run<Boolean> {
            if (hasErrors()) return@run false

            if (isExternal()) return@run false

            if (getAccountId() != release.getAccountCode()) {
                if (!release.getAccountCodes().contains(getAccountId()))
                    return@run false

            }
            installedById[release.getBuildId()] = release.getVersion()

            offerRelease(release)

            return@run false
        }
    }

    /**
     * Leaves pathInfo untouched when no best release has been chosen yet.
     */
    fun setPatch(resolver: UpdateResolver) {
        best?.let {
            pathInfo = resolver.resolve(it)
        }
    }

    /**
     * Lists of zero or one app are copied as they are. Otherwise, apps whose canonical install dir
     * equals the canonical path of each plugin entry are appended in entry order, followed by the
     * unmatched apps. Example: apps A, B, C with entries pointing at C then A gives C, A, B.
     */
    fun reorder(list: List<InstalledApp>) {
        return run<Unit> {
            ordered.clear()
            if (list.size <= 1) {
                ordered.addAll(list)
                return@run
            }

            val remaining: MutableList<InstalledApp> = sV.f(list)
            for (entry in childNodes(file.a(strings[22]))) {
                val plugin: fR = asObject(entry)
                if (isNullNode(plugin)) continue

                val path: String = File(textValue(plugin.a(strings[55]))).getCanonicalPath()
                if (path.isEmpty()) continue

                val (matching, _) = list.partition { it.getInstallDir().getCanonicalPath() == path }
                ordered.addAll(matching)
                remaining.removeAll(matching)
            }

            ordered.addAll(remaining)
        }
    }

    /**
     * Unlike load, this adds the policy's current version only when it is valid, and still never
     * replaces an existing id.
     */
    fun recordLatest() {
        val version: BuildVersion? = policy.getCurrentVersion()
        if (version == null) {
            return
        }

        val id: Int = version.getId()

        if (!version.isValid()) return

        if (!installedById.containsKey(id)) {
            installedById[id] = version
        }
    }

    /**
     * External accounts never report errors, even when failed is set.
     */
    fun hasErrors(): Boolean {
        return failed && !isExternal()
    }

    fun isExternal(): Boolean {
        return account.isExternal()
    }

    /**
     * Requires current and policy to be set. ordered is empty until reorder runs, so no entries
     * are emitted before then.
     */
    fun toJson(merger: ItemMerger? = null): fR {
        val ref: fR = JsonModel.jsonMapper.toJson(current!!)
        ref.a(strings[57],
            strings[50] + current!!.getRelease().getAccountCode() + "" + current!!.getBuildNumber())
        ref.a(strings[21], true)
        if (merger != null) {
            JsonModel.jsonMapper.merge(merger.describe(current!!), ref)
        }
        ref.a(strings[11], displayValue(current!!.getPath()))
        ref.a(strings[60], current!!.getPath())
        val entries = arrayNode()
        var firstVisible: fR? = null
        val chains: fR = objectNode()
        // Each app gets a key built from its zero-based index. Flagged apps are marked, and the
        // first unflagged app is remembered for the single-entry case.
        getOrdered().forEachIndexed { index, app ->
            val item: fR = JsonModel.jsonMapper.toJson(app)
            val flagged: Boolean = booleanValue(app.getRelease().toJson().a(strings[5]))
            val chainKey: String = textValue(app.getRelease().toJson().a(strings[27]))
            if (flagged) {
                item.a(strings[43], true)
            }
            item.a(strings[29], strings[28] + index)
            entries.a(item)
            if (!flagged && firstVisible == null) {
                firstVisible = item
            }
            if (chainKey != "") {
                chains.c(chainKey, item)
            }
        }
        ref.c(strings[23], chains)
        val visible = firstVisible
        // With at most one entry, only the first unflagged item is attached. With two or more, the
        // full array is attached instead, so the two never appear together.
        if (visible != null && entries.b() <= 1) {
            ref.c(strings[14], visible)
        }
        if (entries.b() > 1) {
            ref.c(strings[7], entries)
        }
        if (!isNullNode(file)) {
            ref.c(strings[64], file)
        }
        ref.c(strings[38], metadata)
        // With no products, findBest never calls accountFor. A best release is emitted under one
        // key, and the first pending release under another only when no best exists.
        val update = findBest()
        if (update != null) {
            ref.c(strings[51], JsonModel.jsonMapper.toJson(update))
        } else {
            val pendingUpdate = findBest(true)
            if (pendingUpdate != null) {
                ref.c(strings[49], JsonModel.jsonMapper.toJson(pendingUpdate))
            }
        }
        ref.c(strings[15], arrayNode(pending.map {
            objectOf(strings[6] to initial.getRelease().getVersionName(), strings[12] to initial.getChannel())
        }))
        if (selected != null) {
            ref.c(strings[18], JsonModel.jsonMapper.toJson(selected!!))
        } else if (fallback != null) {
            ref.c(strings[61], JsonModel.jsonMapper.toJson(fallback!!))
        }
        if (isExternal()) {
            ref.a(strings[33], true)
        }
        if (hasErrors()) {
            ref.a(strings[41], true)
        }
        ref.a(strings[32], current!!.getRelease().getType())

        val listing: fR = objectNode()
        if (isSet(lastChecked)) {
            listing.a(strings[65], lastChecked.toEpochMilli())
        }
        listing.a(strings[52], StatusCodec.encode(status))
        listing.a(strings[37], forced)
        ref.c(strings[3], listing)
        ref.a(strings[58], current!!.isAutoUpdateEnabled())
        // Reports the auto-update setting only while suppressed; otherwise it is always false.
        ref.a(strings[26], if (suppressed) current!!.isAutoUpdateEnabled() else false)

        val r1: fR = objectNode()
        val r2: fR = objectNode()
        val version: BuildVersion? = policy.getCurrentVersion()
        // Uses 0 as the id when the policy has no current version, so no builds entry is flagged
        // current unless a build with id 0 is recorded.
        val currentId: Int = if (version == null) 0 else version.getId()

        if (version != null) {
            r2.c(strings[4], objectOf())
        }

        // Emitted only after a foreign app shared this account code and the policy's version id
        // differs from the current build id.
        if (!unchanged) {
            if (currentId != current!!.getRelease().getBuildId()) {
                ref.a(strings[44], true)
            }
        }
        val builds = arrayNode()
        // Each recorded build gets a policy built from policy with its version set to that build.
        // The entry whose id equals currentId is flagged.
        for (id in sV.f(sV.h(sV.j(installedById.keys)))) {
            val build: BuildVersion = installedById[id]!!
            val entry: fR = objectOf(
                strings[30] to build.getName(),
                strings[34] to UpdatePolicy(policy).apply { setVersion(build) }.toJson(file)
            )
            if (currentId == id) {
                entry.a(strings[42], true)
            }
            builds.a(entry)
        }
        r2.c(strings[63], builds)
        r1.c(strings[24], r2)
        // Flagged when the policy has an override; its policy is set to the current release's base
        // version.
        val active: fR = objectOf(
            strings[42] to (policy.getOverride() != null),
            strings[34] to UpdatePolicy(policy).apply { setVersion(current!!.getRelease().getBaseVersion()) }.toJson(file)
        )
        r1.c(strings[20], active)
        ref.c(strings[16], r1)

        return ref
    }

    /**
     * Returns false when the node's d() check fails; otherwise current decides.
     */
    fun matches(json: fR): Boolean {
        val node = json.a(strings[59])
        if (!node.d()) return false

        return current!!.matchesJson(asObject(node))
    }

    /**
     * Returns the first ordered app whose release JSON, built with true, equals the target, or
     * null if none does.
     */
    fun findMatching(json: fR): InstalledApp? {
        return run<InstalledApp?> {
            val list: List<InstalledApp> = getOrdered()
            val target: fR = asObject(json.a(strings[31]))
            for (app: InstalledApp in list) {
                if (app.getRelease().toJson(true) == target) return@run app
            }

            return@run null
        }
    }

    fun getCurrent(): InstalledApp {
        return current!!
    }
    fun getFile(): fR {
        return file
    }
    fun getDisplayName(): String {
        return textValue(file.a(strings[46]), "")
    }
    fun getApps(): List<InstalledApp> {
        return apps
    }
    fun getCurrentRelease(): Release {
        return current!!.getRelease()
    }
    fun getOrdered(): List<InstalledApp> {
        return ordered
    }
    fun getSelected(): InstalledApp? {
        return selected
    }

    fun getAccountId(): String {
        return account.getCode()
    }

    fun getAccount(): Account {
        return account
    }

    fun getAccountLabel(): String {
        return account.getName()
    }

    fun getMetadata(): fR {
        return metadata
    }
    /**
     * True only when the file's flag is set and a best release exists; pending releases are not
     * counted.
     */
    fun isRestartNeeded(): Boolean {
        return if (booleanValue(file.a(strings[10]), false)) (findBest(false, null) != null) else false
    }
    fun getPosition(): Int {
        return position
    }
    fun setPosition(value: Int) {
        position = value
    }
    /**
     * Both equality and hashCode compare full toJson output, so they require current and policy
     * and rebuild the whole tree on each call.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AppUpdateState) {
            return toJson(null) == other.toJson(null)
        } else {
            return false
        }
    }
    override fun hashCode(): Int { return toJson(null).hashCode() }
    /**
     * When best is set, the current app's account is used if current is not sideloaded and shares
     * the release's account code, or if products is null. Otherwise products picks the owner, and
     * any failure yields null. Example: a sideloaded current with products given always goes
     * through accountFor. Without best, the first pending release is returned only when
     * includePending is true.
     */
    fun findBest(includePending: Boolean = false, products: ProductManager? = null): AvailableUpdate? {
        val release = best
        if (release != null) {
            if ((!(getCurrent().isSideloaded()) && getCurrent().getAccountCode() == release.getAccountCode()) || products == null) {
                return AvailableUpdate(getCurrent().getAccount(), release, pathInfo)
            }
            return try {
                val owner: Account = products.accountFor(release)
                AvailableUpdate(owner, release, pathInfo)
            } catch (e: Throwable) {
                null
            }
        }

        if ((pending.isNotEmpty() && includePending)) {
            return AvailableUpdate(getCurrent().getAccount(), sV.d(pending), pathInfo)
        }

        return null
    }

    /**
     * Wraps the history fallback with no path info, using the current app's account.
     */
    fun getSelectedFallback(): AvailableUpdate? {
        return fallback?.let { AvailableUpdate(getCurrent().getAccount(), it, null) }
    }
}
