/*
 * Coordinates at most one self-update at a time. refreshState stores the UpdateChecker result in
 * updateState and publishes currentState to subscribers of getEntries when the task part changes.
 * checkUpdates and requestUpdate both go through startUpdate. startUpdate accepts only the id held
 * in checkStrings, takes the isUpdating lock through acquireListener and runs performUpdate on
 * BackgroundTasks. performUpdate installs through appManager and passes the result to
 * finishInstall, which runs the adapter with the current process id; user and log texts come from
 * the companion's strings table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.a.W8

class UpdateManager(
    private val configSource: ConfigSource,
    private val appManager: AppManager,
    private val installDirectory: InstallDirectory,
    private val notifier: Notifier,
    private val progressTracker: ProgressTracker,
    private val installRegistry: InstallRegistry,
    private val settingsManager: SettingsManager,
    private val defaultSettings: DefaultSettings,
    private val actionReporter: ActionReporter,
    private val updateChecker: UpdateChecker,
    private val appStateStore: AppStateStore,
    ) : UpdateHandler {

        init {
            configSource.getEvents().subscribe(ReloadAction(this))
            settingsManager.getStateFlow().subscribe(ReloadOnChangeListener(this))
            appManager.getListeners().subscribe(UpdateScheduler3(this))
        }

        private val stateFlow: EventBus<fR> = EventBus()
        /**
         * Starts with no update and an empty task object, so hasUpdate is false until refreshState
         * stores a checker result.
         */
        private val updateState = AtomicReference<UpdateCheckResult>(UpdateCheckResult(false, null, objectOf()))
        /**
         * Serves as the update lock: acquireListener flips it from false to true,
         * ToolListener.release flips it back, and currentState reports its value.
         */
        internal val isUpdating = AtomicBoolean(false)

        fun getEntries(): EntryIndex<fR> {
            return stateFlow.getSubscribable()
        }

        /**
         * Returns silently when no update is known. The state is read again after hasUpdate, and
         * refreshState may replace it in between; a null update is then logged and shown to the
         * user unless reportChecked is true.
         */
        fun checkUpdates(reportChecked: Boolean) {
            fun showNoUpdates() {
                if (!reportChecked) {
                    notifyUser(strings[13])
                }
            }

            if (!hasUpdate()) return

            val updateResult = updateState.get()
            val update = updateResult.getUpdate()

            if (update == null) {
                W8.a(strings[10])
                showNoUpdates()
                return
            }

            startUpdate(update, reportChecked)
        }

        fun currentState(): fR {
            // The isUpdating value is added under a fixed key to the object returned by
            // asObjectCopy, not to the task stored in updateState.
            val builder = updateState.get().getTask().asObjectCopy()
            builder.a(strings[17], isUpdating.get())
            return builder
        }

        fun hasUpdate(): Boolean = updateState.get().getUpdate() != null

        override fun canUpdate(entry: ProductDescriptor): Boolean = Companion.matches(entry.getId())

        override fun requestUpdate(entry: ProductDescriptor) {
            startUpdate(entry, false)
        }

        private fun performUpdate(lock: LockHandle, entry: ProductDescriptor, reportChecked: Boolean) {
            val appStrings = InstalledApp.getStrings()
            val tracker = progressTracker.addTask(strings[8], ProgressMode.INDETERMINATE)
            val targetDir = installDirectory.resolveSubPath(strings[29], strings[6])
            val downloadDestination = ChannelLocation(
                false, targetDir,
                strings[39],
                strings[27]
            )

            fun report(tag: String, status: String) {
                actionReporter.sendReportedAction(tag, tracker.getNumericId(), entry.getDisplayName(), status, reportChecked)
            }

            val valueHolder = UpdateEntry(
                downloadDestination,
                entry,
                null
            )

            actionReporter.sendReportedAction(strings[14], tracker.getNumericId(), entry.getDisplayName(), reportChecked = reportChecked)

            try {
                val state = appManager.install(valueHolder, tracker, listOf()).getApp()

                finishInstall(lock, state, reportChecked)

            } catch (error: Throwable) {
                W8.d(error, "${strings[25]}${entry.getName()}${strings[30]}")

                // When the tracker has stopped, a failure report and a notice are sent. The method
                // then returns only if InstalledApp.getStrings gave null; otherwise it also sends
                // the second report below.
                if (!tracker.isRunning()) {
                    report(strings[36], strings[37])

                    notifyUser(error.message ?: strings[19])
                    if (appStrings == null) return
                }

                report(strings[33], strings[45])

            } finally {
                lock.release()
                tracker.dispose()
            }
        }

        private fun startUpdate(entry: ProductDescriptor, reportChecked: Boolean) {
            if (!Companion.matches((entry.getId()))) {
                notifyUser(strings[20])
                return
            }

            // Null means another update already holds the lock; only callers with reportChecked
            // false get a notice.
            val listener = acquireListener()
            if (listener == null) {
                W8.a(strings[11])

                if (!reportChecked) notifyUser(strings[4])
                return
            }

            // The install work leaves the caller's thread, and the lock taken above travels with
            // it into performUpdate.
            BackgroundTasks.launch {
                performUpdate(listener, entry, reportChecked)
            }
        }

        private fun finishInstall(lock: LockHandle, app: InstalledApp, reportChecked: Boolean) {
            W8.a(strings[2])

            val installer = appManager.createAdapter(app)
            if (installer == null) {
                W8.a("${strings[38]}$app${strings[35]}")

                notifyUser("${strings[7]}${app.getManifest().getStrings()}")

                lock.release()
                return
            }

            // Four fixed arguments end with the process id: pid 4242 makes the fourth argument the
            // string 4242. On Mac two more follow, a fixed flag and the canonical toolboxRootDir
            // path, making six.
            val pid = currentPid()
            val args: MutableList<String> = mutableListOf(
                strings[23],
                strings[46],
                strings[1],
                pid.toString()
            )
            if (PlatformInfo.isMac()) {
                val toolboxRootDir = ToolboxPaths.getRootDir()
                W8.b("${strings[15]}$toolboxRootDir")
                args += strings[16]
                args += toolboxRootDir.canonicalPath
            }

            try {
                installer.install(args)
                W8.b(strings[31])
                // Saved only after installer.install returns without throwing.
                appStateStore.save()
            } catch (error: Throwable) {
                W8.b(error, "${strings[22]}${error.message}")
                notifyUser(error.message ?: strings[28])
                lock.release()
            }
        }

        private fun currentPid(): Long = ProcessHandle.current().pid()

        private fun notifyUser(message: String) {
            notifier.show("${strings[32]}$message")
        }

        private fun acquireListener(): ToolListener? {
            val listener = ToolListener(this)
            val updatingExpected = false

            // compareAndExchange returns the value it found. False means this call set the flag to
            // true and owns the lock; true means another holder has it. The ToolListener is built
            // before the check but handed out only on success.
            val updating = isUpdating.compareAndExchange(updatingExpected, true)

            return if (!updating)
                listener
            else
                null
        }

        private fun refreshState() {
            val previous = updateState.get().getTask().asObjectCopy()

            val result = updateChecker.checkForUpdate()

            updateState.set(result)

            // The snapshot is taken from the task before the check, so a change in isUpdating
            // alone never triggers a publish.
            if (previous != updateState.get().getTask()) {
                stateFlow.publish(currentState())
            }
        }

        companion object {
            // Encoded string table: two blocks of length-prefixed chunks, each decoded with its own seed
            private val strings: Array<String> = run {
                val table = arrayOfNulls<String>(47)
                // The second block starts at the slot index returned by the first, so the two fill
                // the 47-slot table back to back, with seeds 7 and 57.
                val next = decodeBlock("", '\t'.code, 7, 0x71, intArrayOf(84, 67, 118, 86, 125, 2, 113), table, 0)
                decodeBlock("", '\t'.code, 57, 0x71, intArrayOf(84, 67, 118, 86, 125, 2, 113), table, next)
                @Suppress("UNCHECKED_CAST")
                table as Array<String>
            }

            fun matches(arg: String): Boolean {
                return arg == checkStrings[0]
            }

            private val checkStrings: Array<String> = run {
                val table = arrayOfNulls<String>(2)
                decodeBlock("", '\u0007'.code, 98, 0x4a, intArrayOf(21, 1, 66, 121, 51, 63, 74), table, 0)
                @Suppress("UNCHECKED_CAST")
                table as Array<String>
            }

            // Decodes consecutive chunks of data into table from start on; returns the next free slot
            private fun decodeBlock(
                data: String,
                firstLength: Int,
                seed: Int,
                flip: Int,
                masks: IntArray,
                table: Array<String?>,
                start: Int
            ): Int {
                // index starts at -1 so that the increment at the loop head lands on 0; on later
                // passes the same increment steps over the length char. With firstLength 3, the
                // first chunk is data[0..3) and data[3] holds the next length. If that length is
                // 2, the second chunk is data[4..6). The loop stops once index reaches the end of
                // data.
                var count = start
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    index++
                    table[count++] = decode(seed, scramble(data.substring(index, index + chunkLength), flip), masks)
                    index += chunkLength
                    if (index >= data.length) return count
                    chunkLength = data[index].code
                }
            }

            private fun scramble(text: String, flip: Int): CharArray {
                val chars = text.toCharArray()
                // Only one-character chunks get this extra XOR with flip before decode.
                if (chars.size < 2) chars[0] = (chars[0].code xor flip).toChar()
                return chars
            }

            private fun decode(seed: Int, chars: CharArray, masks: IntArray): String {
                for (i in chars.indices) {
                    // Each char is XORed with seed XOR the mask at position i mod 7, so the masks
                    // repeat every seven chars. For seed 1 and mask 2, code 4 becomes 4 xor 3 = 7.
                    // intern makes equal results share one instance.
                    chars[i] = (chars[i].code xor (seed xor masks[i % 7])).toChar()
                }
                return String(chars).intern()
            }
        }


}
