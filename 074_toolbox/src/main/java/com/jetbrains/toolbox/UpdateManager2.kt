/*
 * Watches three change sources for a possible app update, keeps the latest update check result,
 * and publishes a filtered state to subscribers only when that result changes. A check or a feed
 * item leads to startInstall, which runs install under dispatchers.runExclusive. install downloads
 * the item behind a progress task, reports telemetry stages and passes the downloaded item to
 * launchInstaller. launchInstaller starts the installer with this process's pid and then emits a
 * cancel on postInstaller. Failures at each step become a logged error plus a user alert, not an
 * exception to the caller.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Item
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean

class UpdateManager2(
    private val context: ItemListSource,
    private val downloader: ToolboxItemManager,
    private val fileLocator: AppDirs,
    private val dialogs: Notifier,
    private val progressDialogs: TaskManager,
    private val dispatchers: TaskRegistry,
    private val settings: SettingsManager,
    private val eventSink: CapabilityChecker,
    private val telemetry: StatisticsReporter,
    private val updateSource: UpdateChecker,
    private val postInstaller: StatusFlow,
) : FeedItemHandler {

    /**
     * Each of these three sources calls refreshState on every emission, so a settings change, a
     * list refresh or a download change all trigger a new update check.
     */
    init {
        context.getRefreshFlow().subscribe { refreshState() }
        settings.changes().subscribe { refreshState() }
        downloader.getChanges().subscribe { refreshState() }
    }

    private val stateFlow = ScopeHelper<VersionFilterState>()

    private val busy = AtomicBoolean(false)

    /**
     * Starts with no update info, so hasPendingUpdate is false until the first refreshState.
     */
    private var state = InstallState(false, null, product = VersionFilterState())

    fun getStateFlow(): Subscribable<VersionFilterState> {
        return stateFlow.getSubscriptions()
    }

    /**
     * A manual check (automaticUpdate false) with no update info shows an alert. An automatic
     * check returns silently.
     */
    suspend fun checkForUpdates(
        automaticUpdate: Boolean,
    ) {
        if (!this.hasPendingUpdate()) {
            return
        }

        val info = state.info
        if (info == null) {
            Logger.a(strings[44])
            if (!automaticUpdate) {
                i18n.tr(strings[32]).also { dialogs.showAlert(it) }
                return
            } else {
                return
            }
        }
        this.startInstall(info, automaticUpdate)
    }

    /**
     * Combines the last published product state with the live busy flag, so the running flag is
     * read at call time and not cached.
     */
    fun getCurrentState(): VersionFilterState {
        return state.product.withRunning(busy.get())
    }

    fun hasPendingUpdate(): Boolean {
        return state.info != null
    }

    /**
     * Feed items are accepted by app type only. processItem then always installs as a manual,
     * non-automatic update.
     */
    override fun isAccepted(item: Item): Boolean {
        return item.appType.isAppType()
    }

    override suspend fun processItem(feedItem: Item) {
        this.startInstall(feedItem, false)
    }

    internal suspend fun install(
        item: Item,
        automaticUpdate: Boolean,
    ) {
        // The task is indeterminate and is dismissed in the finally block on every path: success,
        // failure or cancellation.
        val description = i18n.tr(strings[4])
        val task = progressDialogs.startTask(description, FetchMode.INDETERMINATE)
        val installFolder = fileLocator.resolveAppDirectory(strings[2], strings[1])
        val channel = Suspendable(
            applyChannelPatch = false,
            installFolder = installFolder,
            location = strings[14],
            partialIndicator = strings[39],
            true,
        )

        telemetry.reportToolBuildStage(
            strings[19],
            task.getId(),
            item.version,
            automaticUpdate = automaticUpdate,
        )

        try {
            val segment = Segment(channel, item)
            // installItem returns a pair, and only its second element, the installed item, is
            // handed to launchInstaller.
            val down = downloader.installItem(segment, channel, task, emptyList())
            this.launchInstaller(down.second, automaticUpdate = automaticUpdate)
        } catch (e: Throwable) {
            Logger.error(e, strings[20] + item.getName() + strings[10])
            // A user cancellation skips the alert and records one telemetry stage. A real failure
            // records a failure stage, shows an alert, and also records the cancellation-style
            // stage when BuildFlags.getFlag() is non-zero.
            if (!task.isCancelled()) {
                telemetry.reportToolBuildStage(strings[27], task.getId(), item.version, strings[16], automaticUpdate)
                i18n.tr(strings[42]).also { dialogs.showAlert(it) }
                if (BuildFlags.getFlag() != 0) {
                    telemetry.reportToolBuildStage(strings[0], task.getId(), item.version, strings[12], automaticUpdate)
                }
            } else {
                telemetry.reportToolBuildStage(strings[0], task.getId(), item.version, strings[12], automaticUpdate)
            }
        } finally {
            task.dismiss()
        }
    }

    /**
     * Items that are not app types are rejected with an alert before anything is logged or
     * scheduled. Accepted items run through runExclusive, which wraps each install.
     */
    internal suspend fun startInstall(feedItem: Item, automaticUpdate: Boolean) {
        if (!feedItem.appType.isAppType()) {
            i18n.tr(strings[24]).also { dialogs.showAlert(it) }
            return
        }
        Logger.info(strings[41] + (feedItem.getTitle()))
        dispatchers.runExclusive { install(feedItem, automaticUpdate) }
    }

    internal suspend fun launchInstaller(item: ToolboxItem, automaticUpdate: Boolean) {
        Logger.a(strings[18])

        // A null handle means the item cannot be launched, so the user gets an alert naming the
        // item title and nothing is started.
        val d = downloader.createItemHandle(item)

        if (d == null) {
            Logger.a((strings[23] + item) + strings[15])
            i18n.tr(strings[7], item.getItem().getTitle()).also { dialogs.showAlert(it) }
            return
        }

        // the installer gets the pid of this process
        var command = listOf(
            strings[47],
            strings[29],
            strings[45],
            currentPid().toString(),
        )

        // On macOS only, the command also gets an extra argument followed by the canonical install
        // directory.
        if (AppEnvironment.instance.isMac()) {
            val installFolder = AppHolder.getInstallDir()
            Logger.info(strings[13] + installFolder)
            command = command + strings[31] + installFolder.canonicalPath
        }

        try {
            d.launch(command)
            Logger.info(strings[21])
            // Reached only after launch returns normally. A throwing launch goes to the catch
            // block and never emits.
            postInstaller.emitCancel()
        } catch (e: Throwable) {
            Logger.b(e, strings[8] + e.message)
            i18n.tr(strings[43]).also { dialogs.showAlert(it) }
        }
    }

    private fun currentPid(): Long {
        return ProcessHandle.current().pid()
    }

    /**
     * Replaces the whole state with a fresh check result but dispatches only when the product part
     * differs from the previous one, so equal results produce no event.
     */
    internal suspend fun refreshState() {
        val snapshot = state.product
        state = updateSource.checkForUpdate()
        if (snapshot != state.product) {
            val currentState = getCurrentState()
            stateFlow.dispatch(currentState)
        }
    }

    companion object {

        private val strings = decodeStrings()

        /**
         * Builds a 49-entry table by reading length-prefixed chunks from a first block with key
         * 39, then from a second block with key 59. Each chunk's length is the char code that
         * precedes it.
         */
        private fun decodeStrings(): Array<String> {
            val list = arrayOfNulls<String>(49)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 8
            var key = 39
            var pos = -1
            while (true) {
                pos++
                list[index++] = decodeString(key, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // the length of the next chunk precedes it
                    chunk = data[pos].code
                } else if (key == 39) {
                    // continue with the second block
                    data = ""
                    length = data.length
                    chunk = 10
                    key = 59
                    pos = -1
                } else {
                    @Suppress("UNCHECKED_CAST")
                    return list as Array<String>
                }
            }
        }

        /**
         * Each char is XORed with the key and then with a per-position value picked by n % 7. For
         * example, at n = 9 the position value is 116 (9 % 7 = 2), giving cs[9] xor (i xor 116).
         * The result is interned.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            var cs = cs
            for (n in cs.indices) {
                cs[n] = (cs[n].code xor (i xor when (n % 7) {
                    0 -> 66
                    1 -> 110
                    2 -> 116
                    3 -> 117
                    4 -> 27
                    5 -> 117
                    else -> 81
                })).toChar()
            }
            return String(cs).intern()
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A one-char chunk gets an extra XOR with 81 before decodeString applies its own XOR.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 81).toChar()
            }
            return cs
        }
    }
}
