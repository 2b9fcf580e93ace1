/*
 * Drives automatic updates for toolbox items. A trigger listener is registered at construction,
 * and LockedTaskAction and PeriodicRefreshTask receive this scheduler. The scheduler itself owns
 * the timer, its single pending task and the update pass over all item states.
 * prepareForUpdateCheck keeps at most one PeriodicRefreshTask pending, guarded by timerLock, with
 * a delay from AM.c.a between updateIntervalMin and updateIntervalMax (by default 300000 and
 * 1800000 ms, five and thirty minutes).
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.j.AM
import org.tinylog.a.W8

/**
 * Schedules and executes updates for all ToolboxItems when there are new versions available.
 *
 * @param triggerSource Source on which the listener that triggers update checks is registered
 *
 */
class UpdateScheduler(
    private val updateManager: IUpdateManager,
    private val appContext: AppContext,
    private val clientModule: IClientModule,
    private val progressFactory: ProgressFactory,
    private val ownClassicEntryRegistry: ClassicEntryRegistry,
    private val itemModel: IToolboxItemModelProvider,
    triggerSource: UpdateListenerSource,
    private val isUpdateEnabled: () -> Boolean,
    private val updateIntervalMin: Long = 300000L,
    private val updateIntervalMax: Long = 1800000L
) {

    /**
     * Guards timerTask, so that checking for a pending task and scheduling a new one happen as one
     * step.
     */
    private val timerLock = ReentrantLock()
    /**
     * A java.util.Timer runs all its tasks in turn on one named background thread, so scheduled
     * refreshes never overlap each other.
     */
    private val timer = Timer(strings[13])
    private var timerTask: TimerTask? = null

    init {
        // This hands this scheduler to UpdateTriggerHandler before construction finishes; the
        // fields above are already initialized because they are declared before this block.
        triggerSource.getEvents().registerListener(UpdateTriggerHandler(this))
    }

    private fun runUpdateWatchdog() {
        // Starts a clientModule task under a name from the table, with a LockedTaskAction bound to
        // this scheduler.
        clientModule.startTask(strings[16], LockedTaskAction(this))
    }

    private fun checkForExecuteUpdates(allItems: ToolboxItems, progress: ProgressTask) {
        //if update checking is disabled we are done

        val flags = ToolboxItem.getFlags()
        if (isUpdateEnabled()) {
            // A pending self-update with auto-update on takes priority:
            // internalCheckForUpdate(true) runs and no item is installed in this pass.
            if (updateManager.hasPendingUpdate() && appContext.getSettings().isAutoUpdateEnabled()) {
                updateManager.internalCheckForUpdate(true)
                return
            }
            val items = itemModel.getModel().getItems().iterator()
            do {
                // Running out of items returns without writing the closing message at the end.
                if (!items.hasNext()) {
                    return
                }
                val itemState = items.next()
                if (itemState.isUpdatable()) {
                    val executionTarget = itemState.resolveTarget()
                    // Items whose target cannot be resolved are skipped without any message.
                    if (executionTarget != null) {
                        val ti = itemState.getItem()
                        val tiID = ti.getInfo().getId()
                        LOG.b(strings[6] + tiID + strings[10] + ti.getDisplayName())

                        val unbound = ownClassicEntryRegistry.getEntryFor(ti)
                        // An item that already has an entry in the registry is passed over, so it
                        // is not installed again in this pass.
                        if (unbound == null) {
                            val classicEntryForUpdates = ownClassicEntryRegistry.registerFor(ti, progress)
                            if (classicEntryForUpdates != null) {
                                clientModule.executeInstall(itemState, executionTarget, classicEntryForUpdates, keepPreviousCaches = true, forceBackwardsInstall = false)
                            } else {
                                // A failed registration ends the whole pass, so later items wait
                                // for the next pass.
                                LOG.d(strings[3] + tiID + strings[14] + RuntimeInfo.describe())
                                return
                            }
                        }
                    }
                }
            } while (flags == null)
        }
        // Reached when updates are disabled or when the flags check ended the loop after one item.
        LOG.b(strings[1])
    }

    private fun prepareForUpdateCheck() {
        val lock = timerLock
        lock.withLock {

            //if a timer task is already scheduled no new one is started
            if (timerTask != null) {
                // A request while a task is already pending changes nothing beyond this message.
                LOG.b(strings[2])
            } else {
                //pick a random number between the min and max interval
                val waitTimeInMS = AM.c.a(updateIntervalMin, updateIntervalMax)
                // Splits the delay into whole minutes and leftover seconds: 450000 ms gives 450000
                // / 60000 = 7 minutes and (450000 % 60000) / 1000 = 30 s.
                LOG.b(strings[12] + (waitTimeInMS / (1000 * 60)) + strings[9] + (waitTimeInMS % (1000 * 60)) / 1000 +
                        's')

                timerTask = PeriodicRefreshTask(this).also {
                    // Timer.schedule with a delay runs the task once, not repeatedly; it is stored
                    // in timerTask while the lock is still held.
                    timer.schedule(it, waitTimeInMS)
                }
            }
        }
    }

    companion object {
        private val LOG = W8.i

        private val strings: Array<String> = decodeTable()

        // builds the string table from its encoded chunks
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(18)
            // The second run continues at the slot index the first returns, filling the 18-entry
            // table.
            val next = decodeChunks(table, 0, "", 15, 66)
            decodeChunks(table, next, "", 9, 50)
            return table as Array<String>
        }

        // each chunk is prefixed by the length of the following one
        private fun decodeChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                length = data[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with 0x1d.
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 94
                    1 -> 111
                    2 -> 86
                    3 -> 121
                    4 -> 107
                    5 -> 105
                    else -> 29
                }
                // With key 66, position 0 uses mask 66 xor 94 = 28.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
