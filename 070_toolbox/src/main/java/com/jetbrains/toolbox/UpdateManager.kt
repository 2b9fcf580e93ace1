/*
 * Checks for and installs application updates, and publishes the current update state to
 * subscribers. A found update is checked by `isApplicationType`, then passed to `coroutineRunner`.
 * `install` downloads it under a progress token and reports analytics, and `runProcess` starts the
 * returned launcher with this process's pid, then calls `postInstall.shutdown()`. `state` holds
 * the last loaded `ActionResult`, and `stateHolder` emits a new `ParcelData` only when a refresh
 * changes it. User-facing and log text comes from the companion's `strings` table, which is filled
 * once when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class UpdateManager(
    private val config: ActionHandler,
    private val downloader: ItemInstallManager,
    private val paths: AppLocationManager,
    private val dialogs: Notifier,
    private val progressHandler: TaskManager,
    private val coroutineRunner: TaskRunner,
    private val settings: SettingsManager,
    private val feedRepository: FeedRequirements,
    private val analytics: StatisticsReporter,
    private val stateSource: UpdateChecker,
    private val postInstall: ApiClient,
) : FeedItemHandler {

    // Subscriptions are registered before the state fields below are initialized
    init {
        config.changes().subscribe(ConfigChangeCoroutine(this, null))
        settings.getSettingsChanges().subscribe(UpdateStateCoroutine(this, null))
        downloader.installEvents().subscribe(ShowUpdateCoroutine(this, null))
    }

    private val stateHolder = EventEmitter<ParcelData>()

    private val checkPending = AtomicBoolean(false)

    private var state: ActionResult = ActionResult(false, null, ParcelData())

    /**
     * Computed on every read, so the disabled-button flag always reflects `checkPending` at that
     * moment, not at the time of the last emit.
     */
    val currentState: ParcelData get() = state.info.withDisabledButtons(checkPending.get())

    /**
     * The `error` field carries the pending `PluginDescriptor`; `checkForUpdates` relies on this
     * check before reading it.
     */
    fun hasCurrentItem(): Boolean = state.error != null

    suspend fun checkForUpdates(automaticUpdate: Boolean) {
        if (!hasCurrentItem()) {
            return
        }

        val u = state.error ?: run {
            Logger.a(strings[43])
            if (!automaticUpdate) {
                dialogs.showError(i18n.tr(strings[32]))
            }
            return
        }

        runInstall(u, automaticUpdate)

    }

    suspend fun runInstall(item: PluginDescriptor, automaticUpdate: Boolean){
        // Items that are not application types never reach the runner; the user sees an error
        // dialog whether the call was automatic or not.
        if(!isApplicationType(item.idField)) {
            dialogs.showError(i18n.tr(strings[27]))
            return
        }

        Logger.info(strings[28] + item.toJsonString())
        coroutineRunner.execute(InstallCoroutineAction(this,item,automaticUpdate, null))
    }

    /**
     * The token `i` is created first so that its `numericId` can tag every analytics report for
     * this attempt. The `finally` block completes it on success and on failure alike.
     */
    suspend fun install(item: PluginDescriptor, automaticUpdate: Boolean) {
        val i: ProgressToken = progressHandler.addTask(
            i18n.tr(strings[13]),
            ProgressMode.INDETERMINATE
        )

        val j = paths.getChannelDirectory(strings[2], strings[24])
        val k = ChannelKey(
            false,
            j,
            strings[30],
            strings[45],
            true
        )
        analytics.reportInstall(
            strings[12],
            i.numericId,
            item.build,
            automaticUpdate = automaticUpdate
        )
        try {
            try {
                val result = downloader.download(InstallRequest(k, item, null), k, i, emptyList())
                val gj1 = result.c()
                runProcess(gj1,  automaticUpdate)
            } catch (e2: Throwable) {
                Logger.error(e2, strings[7] + item.version + strings[9])
                // How a failure is reported depends on the token: if it is no longer active, a
                // report is sent and the user gets a dialog. If it is still active, only a report
                // with different strings is sent and no dialog is shown.
                if (!i.isActive()) {
                    analytics.reportInstall(
                        strings[0],
                        i.numericId,
                        item.build, strings[19],
                        automaticUpdate

                    )

                    dialogs.showError(
                        i18n.tr(strings[38])
                    )
                } else {
                    analytics.reportInstall(
                        strings[26],
                        i.numericId,
                        item.build, strings[46],
                        automaticUpdate
                    )
                }
            }
        } finally {
            i.complete()
        }
    }

    suspend fun runProcess(it: AppItem, automaticUpdate: Boolean) {
        Logger.a(strings[44])
        // With no launcher for the downloaded item there is nothing to run, so the user is shown
        // an error message built with the item's links.
        val k: EItemDetails? = downloader.findLauncher(it)
        if (k == null) {
            Logger.a(strings[48] + it + strings[20])
            dialogs.showError(
                i18n.tr(strings[35], it.item.links)

            )
            return
        }


        // The helper gets this process's pid as its last fixed argument. In a debug build two more
        // arguments are appended (a flag string and the log path), making six in all.
        var args: List<String> = listOf(strings[31], strings[11], strings[17], pid.toString())

        if (BuildEnvironment.isDebug()) {
            val updateHelperLogs: File = DefaultDirs.logsDirectory()
            Logger.info(strings[42] + updateHelperLogs)
            args = args + strings[37] + updateHelperLogs.canonicalPath
        }
        try {
            k.start(args)
            Logger.info(strings[15])
            // `shutdown` is only reached after `start` returns without throwing. If `start` fails,
            // the app keeps running and shows an error dialog instead.
            postInstall.shutdown()
        } catch (e: Throwable) {
            Logger.b(e, strings[29] + e.message)
            val g = dialogs
            val string = i18n.tr(strings[34])
            g.showError(string)
        }
    }

    private val pid: Long
        get() = ProcessHandle.current().pid()

    suspend fun refreshState() {
        val d: ParcelData = state.info
        // `loadState` replaces the whole result, including the pending item. The old `info` is
        // kept first so the change can be detected by `equals`.
        state = stateSource.loadState()
        if (d != state.info) {
            // Subscribers only hear about reloads that actually change `info`; a reload that
            // yields equal data emits nothing.
            stateHolder.emit(currentState)
        }
    }


    fun getState(): ReadOnlyFlow<ParcelData> {
        return stateHolder.getRegistry()
    }


    /**
     * @return true if the feed item is a application is handled by this action
     */
    override fun accepts(item: PluginDescriptor): Boolean = isApplicationType(item.idField)


    override suspend fun handleItem(feedItem: PluginDescriptor) {
        // Items arriving from the feed are always treated as manual installs (`automaticUpdate` is
        // false).
        runInstall(feedItem, false)
    }

    companion object {
        private val strings: Array<String>

        // Decodes the encrypted string table in two passes with different keys
        init {
            // The 49 slots are filled across both passes, because `index` keeps counting when the
            // second pass starts. The length of each piece after the first is read from the
            // character that follows the previous piece.
            val table = arrayOfNulls<String>(49)
            var index = 0
            var data = ""
            var length = ""
                .length
            var chunk = 8
            var pos = -1
            var key = 35
            var secondPass = false
            while (true) {
                pos++
                val piece = data.substring(pos, pos + chunk)
                table[index++] = xorDecode(key, unmask(piece))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPass) {
                    break
                }
                data = ""
                length = ""
                    .length
                chunk = '2'.code
                pos = -1
                key = 94
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        fun isApplicationType(id: String?): Boolean = ApplicationTypeMatcher().isApplicationType(id)

        /**
         * Only pieces shorter than two characters are altered, by XOR-ing their first character
         * with `0x3a`; longer pieces pass through unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask cycles with a period of seven, so, for example, position 8 uses the
                // same mask as position 1.
                val mask = when (position % 7) {
                    0 -> 28
                    1 -> 72
                    2 -> 29
                    3 -> 106
                    4 -> 5
                    5 -> 69
                    else -> 58
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }


}
