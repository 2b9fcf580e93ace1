/*
 * Turns product lists, entries, configs and accounts into an EntrySet of version selectors,
 * release channels and project entries. buildResult runs fixed phases over three shared mutable
 * lists. Selectors are created from products and given an index and root text from the
 * ArtifactStore and StoreProvider. They then receive DocumentStore data and are matched against
 * priority-sorted entries, which also spawn channels. Next they get a PatchIndex and target
 * products, and finally every list is finished and sorted. A lock and flag, shared by every call
 * on the same engine, make the first selector it processes perform a one-time initialization.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SyncEngine(
    private val source: StateManager,
    private val fetcher: ArtifactStore,
    private val stateStore: StoreProvider,
    private val filter: AuthManager
)
{
    /**
     * Each phase mutates the lists in place. executeTasks runs before runProviders and
     * resolveEntries, so those phases see selectors that already hold an index and root. The
     * finish steps sort only once all lists are complete.
     */
    fun buildResult(
        entries: List<ProductEntry>,
        items: List<ProductConfig>,
        localProducts: List<ProductDescriptor>,
        remoteProducts: List<ProductDescriptor>,
        hiddenProducts: List<ProductDescriptor>,
        accounts: List<Account>,
        providers: List<DocumentStore>,
    ): EntrySet
    {
        val tasks = mutableListOf<VersionSelector>()
        val channels = mutableListOf<ReleaseChannel>()
        val wrappers = mutableListOf<ProjectEntry>()
        // Local products are grouped first, so a remote product joins an existing selector
        // whenever that selector's tryAdd accepts it.
        createTasks(localProducts, tasks, source)
        createTasks(remoteProducts, tasks, source)
        executeTasks(tasks)
        runProviders(providers, tasks)
        resolveEntries(entries, tasks, channels)
        attachContexts(localProducts, items, tasks, channels)
        fillTargets(hiddenProducts, tasks)
        wrapItems(accounts, wrappers)
        finishTasks(tasks)
        finishEntries(channels)
        finishItems(wrappers)
        return EntrySet(tasks, channels, wrappers)
    }

    private fun wrapItems(accounts: List<Account>, wrappers: MutableList<ProjectEntry>)
    {
        // One ProjectEntry per account, kept in account order until finishItems sorts them.
        accounts.forEach { f -> wrappers += ProjectEntry(f) }
    }

    private fun fillTargets(hiddenProducts: List<ProductDescriptor>, tasks: List<VersionSelector>)
    {
        tasks.forEach { t ->
            val set = mutableListOf<ProductDescriptor>()
            // Targets are the hidden products that getNodeFor matches to this selector; with no
            // match, the selector targets its own primary product, so the list is never empty.
            set += LogFileExporter.pathUtils.getNodeFor(hiddenProducts, t)
            if (set.isEmpty()) set += t.getPrimaryProduct()
            t.setTargets(set)
        }
    }

    private fun attachContexts(
        localProducts: List<ProductDescriptor>,
        localInstances: List<ProductConfig>,
        tasks: List<VersionSelector>,
        entries: List<ReleaseChannel>
    )
    {
        // Each selector receives its own new PatchIndex built from the same two lists.
        tasks.forEach { t -> t.setPatchIndex(PatchIndex(localProducts, localInstances)) }
    }

    private fun resolveEntries(all: List<ProductEntry>, tasks: MutableList<VersionSelector>, entries: MutableList<ReleaseChannel>)
    {
        // Entries are visited in priority order and deduplicated by name, major version and build
        // number. Only the first entry with a given key is offered to selectors and channels, and
        // later duplicates are dropped even if nothing accepted the first.
        var mySet = mutableSetOf<Pair<*, *>>()
        val iter = all
            .sortedWith(ProductEntry.comparators.byPriorityComparator()).iterator()
        while (iter.hasNext())
        {
            val e = iter.next()
            val timestamp = e.getTimestamp()
            // if we don't have a timestamp or its value is not earlier than now
            if (timestamp == null || timestamp >= Instant.now())
            {
                // Example: two entries named A with major 3 and build 100 yield one key, so only
                // the higher-priority one is processed.
                val items = e.getName() to (e.getMajorVersion() to e.getBuildNumber())
                if (items !in mySet)
                {
                    // if the item is NEW call it once
                    mySet.add(items)
                    var handled = false
                    // Every selector and every existing channel is offered the entry with no early
                    // exit, so more than one may accept it.
                    for (t in tasks)
                    {
                        if (t.acceptEntry(e)) handled = true
                    }
                    for (entry in entries)
                    {
                        if (entry.acceptEntry(e))
                        {
                            handled = true
                        }
                    }
                    // An entry nobody accepts starts a new channel, and later entries in the loop
                    // are then offered to that channel too.
                    if (!handled)
                    {
                        entries += ReleaseChannel(e)
                    }
                }
            }
        }
        entries.forEach { e -> e.refresh() }
        // Selectors are linked to channels by channel id. A detached selector also takes the
        // channel entry whose build number equals its current one, and keeps its old entry when
        // none matches. Every matching channel records the selector's primary product id.
        for (f in tasks){
            for (e in entries)
                if (e.getChannelId() == f.getChannelId())
                {
                    if (f.isDetached())
                    {
                        val entry = e.findEntry(f.getCurrent().getBuildNumber())
                        if (entry != null)
                        {
                            f.setEntry(entry)
                        }
                    }
                    e.addProductId(f.getPrimaryProduct().getId())
                }
        }
    }

    private fun runProviders(providers: List<DocumentStore>,
                     tasks: MutableList<VersionSelector>
    )
    {
        // Only non-detached selectors get provider data. Each DocumentStore that returns a
        // non-null blob adds it under its name, and a store returning null adds nothing.
        for (task in tasks)
        {
            if (task.isDetached()) continue
            val channel = task.getChannel()
            val data = buildObject()
            providers.forEach {
                val blob = try {
                    it.load(task.getPrimaryProduct())
                } catch (t: Throwable) {
                    W7.d("${messages[15]}${it.getName()}${messages[19]}$channel${messages[0]}${t.message}")
                    // A failing store is logged and skipped; return@forEach leaves only this
                    // provider's lambda, so the other stores and selectors still run.
                    return@forEach
                }
                if (blob != null) {
                    data.a(it.getName(), blob)
                }
            }
            task.setProviderData(data)
        }
    }

    private fun executeTasks(
        tasks: MutableList<VersionSelector>
    )
    {
        for(task in tasks)
        {
            val channel = task.getChannel()
            W7.b("${messages[9]}$channel${messages[7]}${task.getProjects().size}")
            // Detached selectors, and any read that returns null or throws, get an empty object
            // from buildObject, so every selector ends up with an index.
            val index = if (!task.isDetached())
            {
                try {
                    fetcher.readRoot(channel) ?: buildObject()
                } catch (t: Throwable) {
                    W7.d(t, "${messages[13]}$channel${messages[8]}${t.message}${messages[2]}")
                    buildObject()
                }
            } else {
                buildObject()
            }

            val rootText = stateStore.getRoot(task.getChannel())
            // The lock makes the check and set of initialized atomic for threads sharing this
            // engine. The flag is never reset, so only the first selector of the first buildResult
            // call is initialized and triggers the root update.
            lock.withLock {

                // only the first task handled by this engine initializes the shared state
                if (!initialized)
                {
                    task.initialize(index, rootText)

                    try {
                        // A failed root update is only logged; initialized is still set below, so
                        // the update is not retried.
                        fetcher.updateRoot(channel, RootUpdate)
                    } catch (t: Throwable)
                    {
                        W7.b(t, messages[10])
                    }
                    initialized = true
                }
            }
            // These run for every selector, including the one just initialized, after the lock is
            // released.
            task.setRoot(rootText)
            task.setIndex(index)
            task.applyRoot(rootText)
        }
    }

    private fun finishTasks(tasks: MutableList<VersionSelector>)
    {
        // Each selector is finished before the list is put into its default order.
        tasks.forEach { t -> t.finish() }
        tasks.sortWith(VersionSelector.defaultOrder())
    }

    private fun finishEntries(entries: MutableList<ReleaseChannel>)
    {
        entries.forEach { e -> e.refresh() }
        entries.sortWith(ReleaseChannel.defaultOrder())
    }

    private fun finishItems(entries: MutableList<ProjectEntry>)
    {
        entries.forEach { e -> e.finish() }
        entries.sortWith(ProjectEntry.defaultOrder())
    }

    private fun createTasks(
        localProducts: List<ProductDescriptor>,
        tasks: MutableList<VersionSelector>,
        stateManager: StateManager
    )
    {
        for (product in localProducts)
        {
            var processed = false
            var installInProgress = false
            // Every existing selector is offered the product, so several may absorb it; a new
            // selector is made only if none accepted it.
            for (input in tasks)
            {
                val inProgress = input.tryAdd(product)
                if (inProgress) processed = true
                // Marks that a non-detached selector already covers this channel id; the new
                // selector carries this flag only when the product is primary.
                if (input.getChannelId() == product.getChannelId() && !input.isDetached())
                {
                    installInProgress = true
                }
            }
            if (!processed)
            {
                // The baseline is looked up by channel id and version in the StateManager passed
                // in, which buildResult supplies as the engine's source.
                val baselineProject = stateManager.getBaselines().baselineFor(product.getChannelId(), product.getVersion())
                val task = VersionSelector(product)
                task.setBaseline(baselineProject)
                task.setInstallInProgress(installInProgress && product.isPrimary())
                tasks += task
            }
        }
    }

    // guards the one-time initialization in executeTasks
    private val lock = ReentrantLock()
    /**
     * Belongs to the engine, not to one call: once true it stays true for the engine's lifetime.
     */
    private var initialized = false

    companion object {
        /**
         * Filled once by init and read by fixed index in the log calls.
         */
        private val messages: Array<String>

        // decodes the message table used for log output
        init {
            // Twenty slots are filled from two parts with different keys, each read as
            // length-prefixed chunks; the unchecked cast assumes every slot was filled.
            val values = arrayOfNulls<String>(20)
            var outIndex = 0
            var s = ""
            var cLimit = "".length
            var cSize = '\u0002'.code
            var cIndex = -1
            var key = 0x4F
            var secondPart = false
            while (true) {
                cIndex++
                values[outIndex++] = xorDecode(key, toXorChars(s.substring(cIndex, cIndex + cSize)))
                cIndex += cSize
                if (cIndex < cLimit) {
                    cSize = s[cIndex].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second part of the table uses another key
                s = ""
                cLimit = "".length
                cSize = '\u000f'.code
                cIndex = -1
                key = 0x28
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val table = values as Array<String>
            messages = table
        }

        /**
         * Uses the same position-cycled XOR as the other tables, with this class's own seven mask
         * values.
         */
        private fun xorDecode(key: Int, chars: CharArray): String {
            var i = 0
            val m = chars.size
            while (i < m) {
                val k = when (i % 7) {
                    0 -> '\u006E'.code
                    1 -> '\u004F'.code
                    2 -> '\u003C'.code
                    3 -> '\u0010'.code
                    4 -> '\u0017'.code
                    5 -> '\u0053'.code
                    else -> '\u004B'.code
                }
                chars[i] = ((chars[i].code xor key xor k).toChar())
                i++
            }
            return String(chars).intern()
        }

        /**
         * A one-character chunk gets an extra XOR with the last mask value before the main pass.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x004B).toChar()
            }
            return cs
        }
    }
}
