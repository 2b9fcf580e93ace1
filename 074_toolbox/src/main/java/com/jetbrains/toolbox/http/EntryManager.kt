/*
 * Keeps one running coroutine job per entry id and reconciles those jobs against a list of entries
 * gathered from a flow, under a mutex. At construction it registers an unstarted shutdown-hook
 * thread and creates a shared counter and state flow. A notifier coroutine watches the state flow,
 * and five change sources share a single reactor built over it: a delayed launch, the provider's
 * changes, the settings' item and state changes, and the registry's task changes. syncEntries
 * drops bindings whose jobs report finished, cancels bindings missing from the fetched list, and
 * launches jobs for new or changed entries.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.BaseSetting
import com.jetbrains.toolbox.ChannelManager
import com.jetbrains.toolbox.ItemListManager
import com.jetbrains.toolbox.TaskRegistry
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.UpdateManager2
import com.jetbrains.toolbox.model.UpdateCandidate
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class EntryManager(
    private val settings: ApplicationManager,
    private val environment: ChannelManager,
    private val store: ToolboxItemManager,
    remotes: ItemListManager,
    private val updates: TaskRegistry,
    private val provider: UpdateManager2
) {
    private val scope: CompletableJob = Job()
    /**
     * Held for the whole of syncEntries, so two reconciliations cannot interleave their reads of
     * the snapshot with their writes to entries.
     */
    private val lock: Mutex = Mutex()

    /**
     * A cached pool creates threads on demand and reuses idle ones, and DaemonThreadFactory
     * supplies its threads.
     */
    private val executor: ExecutorService =
        Executors.newCachedThreadPool(DaemonThreadFactory())

    /**
     * Every coroutine this class launches goes through workScope, including each entry job.
     */
    private val workScope: DispatcherHolder = DispatcherHolder(this)

    init {
        // The thread is built with start = false because the runtime itself starts a registered
        // hook when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(
            thread(
                start = false,
                isDaemon = true,
                name = strings[4],
                block = ShutdownResources(this)
            )
        )

        val counter = AtomicInteger()
        val states = MutableStateFlow(0)
        val job = states.asStateFlow()
        // The notifier receives only the read-only view of states, so it can observe the state
        // flow but not set it.
        workScope.launch(block = LaunchNotifierCoroutine(this, job, null))

        // One reactor is shared by the delayed action and all four subscriptions, so every change
        // source drives the same states and counter.
        val reactor: suspend () -> Unit = IncrementAndEmit(states, counter, null)
        workScope.launch(block = DelayedUpdateAction(reactor, null))

        this.provider.changes().subscribe(UpdateStateAction(reactor, null))
        this.settings.itemChanges().subscribe(UpdateInfoAction(reactor, null))
        this.settings.stateChanges().subscribe(UnitAction(reactor, null))
        this.updates.taskChanges().subscribe(VersionAction(reactor, null))
    }

    /**
     * Maps an entry id to its task and job; in this code it is changed only inside syncEntries
     * while lock is held.
     */
    private val entries: ConcurrentHashMap<String, ServiceBinding> = ConcurrentHashMap()

    init {
        if (guards != null) {
            BaseSetting.setFlag(!BaseSetting.getFlag())
        }
    }

    /**
     * Example: with bindings a and b and fetched entries b2 and c, a is cancelled and removed, b
     * is replaced only if b2 is not equal to b's task, and c is launched.
     */
    internal suspend fun syncEntries(h: List<UpdateCandidate>) {
        val elvisJump = guards
        lock.withLock {
            // The later loops iterate this fixed copy while they remove from and put into entries.
            val snapshot = entries.toMap()
            val remote = fetchRemoteEntries(h)

            // When ids repeat, the later task replaces the earlier one, but the key keeps its
            // first insertion position.
            val mutable = LinkedHashMap<String, AbstractConnectionTask>()
            for (entry in remote) {
                mutable.put(entry.id, entry)
                if (elvisJump != null) break
            }
            Logger.a(RemoteEntriesMessage(mutable))

            // Drop bindings whose job reports the finished state so they are launched again
            val toRemove = LinkedHashMap<String, ServiceBinding>()
            for (entry in snapshot.entries) {
                if (entry.value.job.k()) {
                    toRemove.put(entry.key, entry.value)
                }
                if (elvisJump != null) break
            }
            // Dropping a finished binding leaves no existing entry for its id, so the launch loop
            // below starts it again if it is still fetched.
            for (key in toRemove.keys) {
                entries.remove(key)
                if (elvisJump != null) break
            }

            // Stop bindings that are no longer present remotely
            val stale = LinkedHashMap<String, ServiceBinding>()
            for (entry in snapshot.entries) {
                if (!mutable.containsKey(entry.key)) {
                    stale.put(entry.key, entry.value)
                }
                if (elvisJump != null) break
            }
            for (entry in stale.entries) {
                // The job is awaited before its binding is removed, so no cancelled job is still
                // running when syncEntries returns.
                entry.value.job.cancelAndJoin()
                entries.remove(entry.key)
                if (elvisJump != null) break
            }

            // Start or restart bindings for new or changed remote entries
            for (entry in mutable.entries) {
                val key = entry.key
                val task = entry.value
                val existing = entries.get(key)
                // Tasks are compared with equals; a missing binding gives null, which never equals
                // a task, so new ids always launch, and an unchanged task keeps its running job.
                if (existing?.entry != task) {
                    // The old job is cancelled and joined before its replacement starts, so two
                    // jobs never run together for the same id.
                    existing?.job?.cancelAndJoin()
                    val remoteJob = workScope.launch(block = EntryJob(task, null))
                    entries.put(key, ServiceBinding(task, remoteJob))
                }
                if (elvisJump != null) break
            }
        }
    }

    internal suspend fun fetchRemoteEntries(
        localEntries: List<UpdateCandidate>
    ): List<AbstractConnectionTask> {
        // Suspends until RemoteEntriesCollector's flow completes, then returns everything it
        // emitted in order.
        return flow<AbstractConnectionTask>(RemoteEntriesCollector(this, localEntries, null)).toList()
    }

    companion object {
        @JvmStatic
        var guards: Array<BaseSetting>? = null

        /**
         * Built once when the companion is initialized; index 4 names the shutdown-hook thread.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from its two encoded segments
        private fun decodeStrings(): Array<String> {
            // Each piece's length is taken from the character following the previous piece; when
            // the first segment runs out, the loop switches to the second segment with its own key
            // and starting length, and it stops once that segment also runs out.
            val result = Array(8) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 18
            var key = 116
            var index = -1
            var second = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                } else if (second) {
                    break
                } else {
                    data = ""
                    length = data.length
                    chunk = '/'.code
                    index = -1
                    key = 5
                    second = true
                }
            }
            return result
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character piece gets one extra XOR with a fixed constant before the
                // shared decode step.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, enc: CharArray): String {
            for (i in enc.indices) {
                // The multiplier repeats every seven positions; for example, position 8 gives 8 %
                // 7 = 1 and so uses 104, and each character is XORed with key xor that multiplier.
                val mult = when (i % 7) {
                    0 -> 79
                    1 -> 104
                    2 -> 39
                    3 -> 115
                    4 -> 73
                    5 -> 74
                    else -> 75
                }
                enc[i] = (enc[i].code xor (key xor mult)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(enc).intern()
        }
    }
}
