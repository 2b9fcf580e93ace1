/*
 * Receives update items from a feed and, if their build string passes a fixed filter, installs
 * them into a channel directory and launches the installed item with the current process id,
 * opening the gate once the launch succeeds. It also keeps a view state read from the state
 * source. That state is re-read whenever settings or installations change and is emitted on a
 * broadcast stream, with the monitor's updating flag merged in at read time. Statistics stages are
 * reported when an install starts and when it fails or is cancelled.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.RawItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.tinylog.kotlin.Logger

class Analytics(
    private val scope: UpdateMonitor,
    private val installer: ToolboxItemManager,
    private val paths: ToolboxPaths,
    private val dialogs: ToolboxDialogs,
    private val progress: ToolboxProgress,
    private val dispatcher: TaskRunner,
    private val settings: SettingsManager,
    private val store: ItemStore,
    private val analytics: StatisticsReporter,
    private val stateSource: StateSource,
    private val reporter: Gate
) : StateHolder {

    /**
     * An updating change emits at once without re-reading the state source. Settings and
     * installation changes go through refreshState, which emits only when the view state differs.
     */
    init {
        scope.updatingChanges().subscribe { currentUpdates ->
            updating.set(currentUpdates)
            stateFlow.emit(getCurrentState())
        }
        settings.changes().subscribe {
            refreshState()
        }
        installer.installationChanges().subscribe {
            refreshState()
        }
    }

    private val stateFlow = StateBroadcast<AnalyticsViewState>()

    private val updating = AtomicBoolean(false)

    /**
     * Starts with no update item, so checkForUpdates does nothing until the state source supplies
     * one.
     */
    private var state = AnalyticsState(false, null, AnalyticsViewState())

    fun getStateFlow(): StateStream<AnalyticsViewState> =
        stateFlow.asStream()

    /**
     * The updating flag is kept apart from state and merged here, so both emission paths publish
     * the same combined view.
     */
    fun getCurrentState(): AnalyticsViewState =
        state.viewState.withUpdating(updating.get())

    fun hasCurrentItem(): Boolean =
        state.updateItem != null

    override fun accepts(item: RawItem): Boolean =
        isAcceptable(item.build)

    override suspend fun processFeedItem(feedItem: RawItem) =
        validateAndInstall(feedItem, false)

    /**
     * The progress handle's session id ties together all stages reported for one attempt.
     * result.first is the installed item passed on to runInstaller. On failure, a cancelled handle
     * reports a different stage and shows no dialog. The finally block finishes the progress
     * handle on every path.
     */
    private suspend fun installItem(item: RawItem, automaticUpdate: Boolean) {
        val progressHandle = progress.start(getI18n().tr(strings[32]), ProgressMode.INDETERMINATE)
        val channelDirectory = paths.getChannelDirectory(strings[41], strings[24])

        val channel = Channel2(false, channelDirectory, strings[30], strings[28], true)

        analytics.reportAutoUpdateStage(strings[19], progressHandle.sessionId(), item.version, automaticUpdate = automaticUpdate)
        try {
            val result = installer.installItem(ChannelSnapshot(channel, item, null), channel, progressHandle, emptyList())

            runInstaller(result.first, automaticUpdate)
        } catch (e: Throwable) {
            Logger.error(e, "${strings[5]}${item.name}${strings[0]}")
            if (!progressHandle.isCancelled()) {
                analytics.reportAutoUpdateStage(strings[14], progressHandle.sessionId(), item.version, strings[39], automaticUpdate)
                dialogs.showMessage(getI18n().tr(strings[44]))
            } else {
                analytics.reportAutoUpdateStage(strings[1], progressHandle.sessionId(), item.version, strings[40], automaticUpdate)
            }
        } finally {
            progressHandle.finish()
        }
    }

    /**
     * The filter is checked here as well as in accepts, because checkForUpdates reaches this
     * method without going through accepts.
     */
    private suspend fun validateAndInstall(item: RawItem, automaticUpdate: Boolean) {
        if (!isAcceptable(item.build)) {
            val message = getI18n().tr(strings[45])
            dialogs.showMessage(message)
            return
        }

        Logger.info("${strings[2]}${item.id}")

        dispatcher.execute { installItem(item, automaticUpdate) }
    }

    /**
     * If no session can be created, a message is shown and nothing is launched. The gate is opened
     * only if launch returns without throwing.
     */
    private suspend fun runInstaller(installed: InstalledItem, automaticUpdate: Boolean) {
        Logger.a(strings[34])
        val session = installer.newSession(installed)
        if (session == null) {
            Logger.a("${strings[33]}$installed${strings[48]}")
            val message = getI18n().tr(strings[36], installed.descriptor().displayName())
            dialogs.showMessage(message)
            return
        }

        var list = listOf(
            strings[42],
            strings[9],
            strings[27],
            getCurrentPid().toString()
        )

        // The argument list holds three fixed entries plus the pid, so four in all; on macOS two
        // more are appended, giving six.
        if (OsType.isMac()) {
            val file: File = AppLocations.instance.getParentDir()
            Logger.info("${strings[11]}$file")
            list = list + strings[29] + file.canonicalPath
        }

        try {
            session.launch(list)
            Logger.info(strings[31])
            reporter.open()
        } catch (e: Throwable) {
            Logger.b(e, "${strings[3]}${e.message}")
            val message = getI18n().tr(strings[35])
            dialogs.showMessage(message)
        }
    }

    private fun getCurrentPid(): Long {
        return ProcessHandle.current().pid()
    }

    /**
     * Manual checks show a message when no item is found, while automatic checks stay silent.
     */
    suspend fun checkForUpdates(automaticUpdate: Boolean) {
        if (!hasCurrentItem()) return

        // state is a var that refreshState may replace, so this second read is null-checked again.
        val item = state.updateItem

        if (item == null) {
            Logger.a(strings[16])
            if (!automaticUpdate) {
                val message = getI18n().tr(strings[17])
                dialogs.showMessage(message)
            }
            return
        }

        validateAndInstall(item, automaticUpdate)
    }

    /**
     * Comparing by equals suppresses emissions when a refresh leaves the view state unchanged.
     */
    private suspend fun refreshState() {
        val previous = state.viewState
        state = stateSource.current()
        if (previous != state.viewState) stateFlow.emit(getCurrentState())
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Both accepts and validateAndInstall use this single filter, so feed items and manually
         * checked items follow the same rule.
         */
        fun isAcceptable(build: String): Boolean =
            UpdateFilter2("f3oIpO<~Uaa8NP?p{xP?6BZ>qrA1yN\u007f=D.]n7'o1\\rjbB").matches(build)

        // Unpacks the string table: two blocks of length-prefixed segments, each block with its own key.
        private fun decodeStrings(): Array<String> {
            // Sized for 49 entries; the index is advanced once per decoded segment.
            val result = arrayOfNulls<String>(49)
            var count = 0
            var data = ""
            var key = 10
            var segmentLength = 2
            var position = -1
            // After each segment, the character that follows gives the next segment's length. When
            // a block runs out, the loop switches to key 62 with a first length of 15, and it
            // stops after that second block ends.
            while (true) {
                position++
                result[count++] = decode(key, unmask(data.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < data.length) {
                    segmentLength = data[position].code
                    continue
                }
                if (key == 62) break
                data = ""
                key = 62
                segmentLength = 15
                position = -1
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only single-character segments get the extra XOR with 0x3f; longer segments pass through
         * unchanged.
         */
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XORed with a mask that cycles every 7 positions.
         * For example, index 8 gives 8 % 7 = 1, so the mask is 80, and with key 10 the character
         * is XORed with 10 xor 80 = 90.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 58
                    1 -> 80
                    2 -> 37
                    3 -> 63
                    4 -> 123
                    5 -> 102
                    else -> 63
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
