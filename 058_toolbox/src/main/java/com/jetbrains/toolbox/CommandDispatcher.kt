/*
 * CommandDispatcher turns JSON commands into calls on the app, installer, state, auth, update and
 * preference services, and sends results out through two listener registries. Construction
 * subscribes one handler per observable, each wrapping this dispatcher. Keyed entries go through
 * addEntry: until flush marks the dispatcher ready, they wait in a locked queue that holds at most
 * one entry per key. flush drains that queue in arrival order, then emits the current message and
 * status. handleCommand selects one branch by the action field and returns serialized JSON for
 * queries, an empty string for commands and composed text for unknown actions; keys come from a
 * string table built once in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.ObjectNode
import com.jetbrains.toolbox.interop.bridge.MessageBuffer
import com.jetbrains.toolbox.interop.bridge.TrayService
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Every collaborator is injected and kept private, so all outside effects of a command go through
 * these fifteen references or the two registries below.
 */
class CommandDispatcher(
    private val appManager: AppManager,
    private val fileSizes: FileSizeTracker,
    private val taskRegistry: TaskRegistry,
    private val deepLinks: DeepLinkRouter,
    private val auth: AuthManager,
    private val license: LicenseChecker,
    private val preferences: Preferences,
    private val installer: InstallerBase,
    private val appContext: AppContext,
    private val updateManager: UpdateManager,
    private val uriHandler: UriHandler,
    private val toolActionLogger: ToolActionLogger,
    private val stateManager: StateManager,
    private val channelHolder: ChannelHolder,
    private val cliArgs: CommandLineArgs
) {

    /**
     * Kotlin runs property initializers in textual order, so entryChannel, messageChannel, ready,
     * lock and queue below are set only after these subscriptions have been made. Keep that order
     * in mind before moving fields or subscriptions.
     */
    init {
        channelHolder.observeProgress().subscribe(ProgressMessageForwarder(this))
        channelHolder.observeCancel().subscribe(ClearNotifyHandler(this))
        channelHolder.observeRestart().subscribe(ResetValueHandler(this))
        channelHolder.observeMessage().subscribe(NotifyMessageHandler(this))
        channelHolder.observeStop().subscribe(NotifyEmptyHandler(this))
        channelHolder.observeClear().subscribe(InvokeActionHandler(this))
        appContext.changes().subscribe(StateUpdateHandler(this))
        channelHolder.observeError().subscribe(SelectionSender(this))
        stateManager.pendingNamesFlow.subscribe(NameSender(this))
        stateManager.labelsFlow.subscribe(LabelsForwarder(this))
        stateManager.statusFlow.subscribe(StatusForwarder(this))
        updateManager.observeLog().subscribe(LogForwarder(this))
        fileSizes.observeChanges().subscribe(SizeChangeForwarder(this))
        taskRegistry.keys.subscribe(KeyForwarder(this))
        uriHandler.observable.subscribe(ObservableForwarder(this))
        appManager.channelObservable().subscribe(OuterWriteForwarder(this))
        appManager.taskObservable().subscribe(PairEntryWriter(this))
        auth.result.subscribe(ToggleStateHandler(this))
        stateManager.historyFlow.subscribe(ItemChangeHandler(this))
        stateManager.scope.changes().subscribe(ValueForwardHandler(this))
    }

    /**
     * Carries keyed JSON entries to stateFlow. Entries reach it directly once ready is true, and
     * through queue before that.
     */
    private val entryChannel = ListenerRegistry<Pair<String, ObjectNode>>()
    private val messageChannel = ListenerRegistry<MessageBuffer>()

    /**
     * Reset to true only by flush. addEntry reads it once without the lock as a fast path and
     * again under the lock before it queues.
     */
    private var ready: Boolean = false
    private val lock = ReentrantLock()
    /**
     * Pending entries in arrival order. addEntry removes any earlier entry with the same key, so
     * each key appears at most once.
     */
    private val queue = ArrayList<Pair<String, ObjectNode>>()

    val stateFlow: StateFlow<Pair<String, ObjectNode>>
        get() = entryChannel.flow

    val notificationFlow: StateFlow<MessageBuffer>
        get() = messageChannel.flow

    /**
     * Exposes the registry itself, unlike notificationFlow, which exposes only its flow.
     */
    val notifications: ListenerRegistry<MessageBuffer>
        get() = messageChannel

    /**
     * Sends an empty object under one fixed key. It goes through addEntry, so it is queued if
     * flush has not run yet.
     */
    private fun resetEntries() {
        addEntry(strings[6], JsonHelper.createObject())
    }

    /**
     * Builds the record recursively: each child Event is mapped through this same function, so
     * nesting in the output follows children to any depth. kind is stored as its toString text,
     * not as a structure.
     */
    private fun toRecord(event: Event): ObjectNode {
        return JsonHelper.createObject(
            strings[0] to event.id,
            strings[47] to event.title,
            strings[39] to event.text,
            strings[76] to event.details,
            strings[26] to event.icon,
            strings[29] to event.link,
            strings[83] to event.kind.toString(),
            strings[134] to event.date,
            strings[44] to event.action,
            strings[4] to event.source,
            strings[40] to event.children.map { toRecord(it) }
        )
    }

    /**
     * Order matters here. Queued entries go out first, in arrival order, then the message and
     * status for the current state, then progress unless the app was started minimized. ready is
     * set last, inside the lock, so an addEntry blocked on the lock sees ready afterwards and
     * emits directly rather than queuing into a queue that has already been drained. A second call
     * finds the queue empty and only re-sends message, status and progress.
     */
    fun flush() {
        lock.withLock {
            W7.i.b(strings[112])
            queue.forEach {
                W7.i.a(strings[16] + it.first + strings[1])
                entryChannel.emit(it)
            }
            queue.clear()
            // skipEmpty is true here, so an empty installDir produces no message during flush.
            sendMessage(stateManager.state, true)
            sendStatus(stateManager.state)
            if (!cliArgs.isMinimized()) {
                channelHolder.emitProgress()
            }
            ready = true
        }
    }

    fun openLogs() {
        CacheHelper.fire(channelHolder.restartEvents)
    }

    fun openSettings() {
        CacheHelper.fire(channelHolder.finishEvents)
    }

    /**
     * Three outcomes. A non-empty installDir, for example "/opt/tools", is emitted as the third
     * message argument. An empty installDir with skipEmpty false emits a different message with an
     * empty third argument. An empty installDir with skipEmpty true emits nothing and ends at the
     * final W7 call.
     */
    private fun sendMessage(config: ConfigStore, skipEmpty: Boolean = false) {
        val installDir = config.installDir
        if (installDir.isNotEmpty()) {
            W7.i.b(strings[143] + installDir)
            messageChannel.emit(
                TrayService.buildTextMessage(
                    strings[84], strings[87], installDir
                )
            )
            return
        }
        if (!skipEmpty) {
            W7.i.b(strings[36])
            messageChannel.emit(
                TrayService.buildTextMessage(
                    strings[27], strings[2], ""
                )
            )
            return
        }
        W7.i.b(strings[101])
    }

    /**
     * Emits a message on every call. The only choice is between two table strings, picked by
     * isAutoUpdate.
     */
    private fun sendStatus(config: ConfigStore) {
        val status = if (config.isAutoUpdate) strings[136] else strings[70]
        W7.i.b(strings[80] + status)
        messageChannel.emit(
            TrayService.buildTextMessage(
                strings[110], strings[2], status
            )
        )
    }

    /**
     * Replaces every space with a fixed table string before passing the command to deepLinks as a
     * URI.
     */
    fun log(command: String) {
        deepLinks.handleUri(command.replace(" ", strings[62]))
    }

    /**
     * Reads the action name from the request and runs one branch. Query branches return serialized
     * JSON; all command branches return an empty string, so callers cannot tell success from
     * failure by the return value.
     */
    fun handleCommand(json: ObjectNode): String {
        val action = JsonHelper.getStringOr(json.a(strings[71]))
        when (action) {
            strings[38] -> return TreeSerializer.writeString(buildInfo())
            strings[52] -> {
                appManager.dispatchEvent(UpdateTrigger.USER_REQUEST)
                return ""
            }

            strings[25] -> {
                updateManager.applyUpdate(false)
                return ""
            }

            strings[122] -> {
                appManager.setAutoUpdate(false)
                return ""
            }

            strings[102] -> {
                appContext.select(JsonHelper.getStringOr(json.a(strings[59])))
                return ""
            }

            strings[63] -> return TreeSerializer.writeString(updateManager.buildReport())
            strings[125] -> return TreeSerializer.writeString(appManager.currentAccount())
            strings[23] -> {
                toolActionLogger.applyOptions()
                installer.applyAbsolutePath()
                return ""
            }

            strings[14] -> {
                installer.setCanonicalPath(JsonHelper.getStringOr(json.a(strings[120])))
                return ""
            }

            strings[85] -> {
                installer.verifyExecutable(JsonHelper.getStringOr(json.a(strings[109])))
                return ""
            }

            strings[132] -> {
                installer.verifyExecutable(strings[74])
                return ""
            }

            // A missing field gives an empty list rather than null, so reportLists always receives
            // two lists; each element is converted through getStringOr.
            strings[123] -> {
                val versions = json.a(strings[138])
                    ?.let { JsonHelper.castArray(it) }
                    ?.map { JsonHelper.getStringOr(it) }
                    ?: emptyList()
                val args = json.a(strings[34])
                    ?.let { JsonHelper.castArray(it) }
                    ?.map { JsonHelper.getStringOr(it) }
                    ?: emptyList()
                toolActionLogger.reportLists(versions, args)
                return ""
            }

            strings[146] -> {
                startApp()
                return ""
            }

            strings[78] -> {
                toolActionLogger.refresh(true)
                return ""
            }

            strings[61] -> {
                toolActionLogger.reportToolAction(
                    JsonHelper.getStringOr(json.a(strings[48])),
                    JsonHelper.getStringOr(json.a(strings[72])),
                    JsonHelper.asObject(json.a(strings[95]))
                )
                return ""
            }

            strings[49] -> {
                channelHolder.emitProgress()
                return ""
            }

            strings[7] -> {
                CacheHelper.fire(channelHolder.cancelEvents)
                return ""
            }

            strings[139] -> {
                installer.stop()
                return ""
            }

            strings[53] -> {
                stateManager.restoreFrom(JsonHelper.asObject(json.a(strings[115])))
                return ""
            }

            strings[37] -> return TreeSerializer.writeString(stateManager.buildDocument())
            // The backup file lives under the state's download directory. A Throwable from either
            // backupFile or mutateState is not passed to the caller: it becomes an entry under a
            // fixed key in stateFlow, and the branch still returns an empty string.
            strings[58] -> {
                val name = JsonHelper.getStringOr(json.a(strings[56]))
                val backup = resolveChild(File(stateManager.state.resolveDownloadDir()), strings[145])
                try {
                    Uninstaller.helper.backupFile(backup.absolutePath, true)
                    stateManager.mutateState(ValueApplier2(name))
                } catch (th: Throwable) {
                    addEntry(strings[66], JsonHelper.createObject())
                }
                return ""
            }

            // The scope is updated before dispatchEvent runs, so the user-request event sees the
            // new scope value.
            strings[98] -> {
                stateManager.scope.update(
                    JsonHelper.getStringOr(json.a(strings[59])),
                    JsonHelper.getBooleanOr(json.a(strings[35]))
                )
                appManager.dispatchEvent(UpdateTrigger.USER_REQUEST)
                return ""
            }

            strings[141] -> {
                auth.deliverState(installer)
                return ""
            }

            strings[103] -> {
                auth.resetState()
                return ""
            }

            // ActionInvoker runs on the launcher, so the command returns before the action for
            // this key has run.
            strings[60] -> {
                val key = JsonHelper.getStringOr(json.a(strings[100]))
                CoroutineLauncher.instance.launch(ActionInvoker(this, key))
                return ""
            }

            strings[51] -> {
                setEnabled(
                    JsonHelper.getBooleanOr(json.a(strings[94])),
                    JsonHelper.getBooleanOr(json.a(strings[131]))
                )
                return ""
            }

            strings[8] -> {
                preferences.reload()
                return ""
            }

            strings[107] -> {
                appManager.importApp(
                    JsonHelper.asObject(json.a(strings[77])),
                    JsonHelper.asObject(json.a(strings[97]))
                )
                return ""
            }

            // This branch and the next read the same item field but different flag fields, and
            // they hand them to different state mutations.
            strings[88] -> {
                sendEventReverse(
                    JsonHelper.asObject(json.a(strings[41])),
                    JsonHelper.getBooleanOr(json.a(strings[127]))
                )
                return ""
            }

            strings[117] -> {
                sendEvent(
                    JsonHelper.asObject(json.a(strings[41])),
                    JsonHelper.getBooleanOr(json.a(strings[43]))
                )
                return ""
            }

            strings[30] -> {
                sendPair(
                    JsonHelper.asObject(json.a(strings[41])),
                    JsonHelper.asObject(json.a(strings[113]))
                )
                return ""
            }

            strings[75] -> {
                sendRecord(JsonHelper.asObject(json.a(strings[41])))
                return ""
            }

            strings[57] -> {
                appManager.selectVersionLater(
                    JsonHelper.asObject(json.a(strings[17])),
                    JsonHelper.asObject(json.a(strings[113]))
                )
                return ""
            }

            strings[67] -> {
                appManager.launchApp(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            strings[111] -> {
                appManager.selectVersion(
                    JsonHelper.asObject(json.a(strings[9])),
                    JsonHelper.asObject(json.a(strings[113]))
                )
                return ""
            }

            strings[130] -> {
                appManager.uninstallApp(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            strings[68] -> {
                appManager.checkForUpdates()
                return ""
            }

            strings[124] -> {
                appManager.restartApp(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            strings[118] -> {
                appManager.updateApp(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            strings[147] -> {
                appManager.setLabel(
                    JsonHelper.asObject(json.a(strings[9])),
                    JsonHelper.getStringOr(json.a(strings[24]))
                )
                return ""
            }

            strings[99] -> {
                appManager.reinstallApp(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            strings[5] -> {
                uriHandler.handleMessage(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            // This branch and the next both call subscribeLog; they differ only in the array field
            // they read and the fixed table string they pass.
            strings[22] -> {
                appManager.subscribeLog(
                    JsonHelper.asArray(json.a(strings[18])),
                    strings[82]
                )
                return ""
            }

            strings[114] -> {
                appManager.subscribeLog(
                    JsonHelper.asArray(json.a(strings[19])),
                    strings[149]
                )
                return ""
            }

            strings[142] -> {
                appManager.downloadApp(JsonHelper.asObject(json.a(strings[9])))
                return ""
            }

            strings[128] -> {
                appManager.subscribeStatus(
                    JsonHelper.asObject(json.a(strings[9])),
                    JsonHelper.asArray(json.a(strings[92]))
                )
                return ""
            }

            // The whole request object is applied to state before selectVersionLater runs, so that
            // call sees the updated state.
            strings[69] -> {
                stateManager.mutateState(EntryPublisher(json))
                appManager.selectVersionLater(
                    JsonHelper.asObject(json.a(strings[9])),
                    JsonHelper.asObject(json.a(strings[113]))
                )
                return ""
            }

            strings[33] -> {
                appManager.setAppSettings(
                    JsonHelper.asObject(json.a(strings[9])),
                    installer
                )
                return ""
            }

            strings[45] -> {
                appManager.runPlugins(
                    JsonHelper.asObject(json.a(strings[9])),
                    JsonHelper.asObject(json.a(strings[64]))
                )
                return ""
            }

            strings[96] -> {
                appManager.updateChannel(
                    JsonHelper.asObject(json.a(strings[9])),
                    JsonHelper.asObject(json.a(strings[64]))
                )
                return ""
            }

            // applyOptions runs in closing mode before the closed-state message is emitted.
            strings[93] -> {
                toolActionLogger.applyOptions(closing = true)
                sendClosedState()
                return ""
            }

            else -> return strings[54] + action + strings[10]
        }
    }

    /**
     * Public, so callers outside handleCommand can send the closed-state message directly. Each
     * call emits it again.
     */
    fun sendClosedState() {
        messageChannel.emit(TrayService.buildTextMessage(strings[126], strings[121], ""))
    }

    /**
     * Uses double-checked readiness. Before flush, a repeated key replaces and moves the older
     * entry: with queue [(a,1),(b,2)], addEntry(a,3) leaves [(b,2),(a,3)]. After ready is true,
     * entries are emitted at once without taking the lock.
     */
    private fun addEntry(key: String, json: ObjectNode) {
        if (!ready) {
            lock.withLock {
                if (!ready) {
                    queue.removeIf { it.first == key }
                    queue.add(key to json)
                    return
                }
            }
        }
        entryChannel.emit(key to json)
    }

    private fun sendEvent(json: ObjectNode, flag: Boolean) {
        stateManager.mutateState(ItemFlagSetter(json, flag))
    }

    private fun sendEventReverse(json: ObjectNode, flag: Boolean) {
        stateManager.mutateState(ItemFlagApplier(json, flag))
    }

    /**
     * The argument order is swapped when PairSetter is built: second comes first.
     */
    private fun sendPair(first: ObjectNode, second: ObjectNode) {
        stateManager.mutateState(PairSetter(second, first))
    }

    private fun sendRecord(json: ObjectNode) {
        stateManager.mutateState(ItemSetter(json))
    }

    /**
     * The license is always updated. State changes only when enabled is true, so value is ignored
     * when enabled is false.
     */
    private fun setEnabled(enabled: Boolean, value: Boolean) {
        license.setActivated(enabled)
        if (enabled) {
            stateManager.mutateState(FlagApplier(value))
        }
    }

    /**
     * The token is read after refresh(false). On macOS the code tries to run a program found on
     * PATH with the token as its second argument and returns if that succeeds. Any Throwable,
     * including the NullPointerException raised by !! when findOnPath returns null, falls through
     * to setCanonicalPath. On other platforms the token goes to setCanonicalPath directly.
     */
    private fun startApp() {
        toolActionLogger.refresh(false)
        val value = toolActionLogger.token
        if (PlatformInfo.isMac) {
            try {
                val args = listOf(strings[104], value)
                ProcessManager.runWithMode(AppPaths.findOnPath(strings[32])!!, args)
                return
            } catch (th: Throwable) {
                W7.i.d(strings[129] + value + strings[116])
            }
        }
        installer.setCanonicalPath(value)
    }

    private fun buildInfo(): ObjectNode {
        // The executable suffix is lowercased using the default locale, so the result can differ
        // between locales.
        val str = PlatformInfo.executableSuffix.lowercase(Locale.getDefault())
        // The two integer fields are fixed constants. The last field is true only when the app is
        // not running inside a Snap package.
        return JsonHelper.createObject(
            strings[137] to str,
            strings[13] to buildPlatformString(),
            strings[106] to installer.installPath,
            strings[105] to 90,
            strings[119] to 140,
            strings[140] to !PlatformInfo.isInSnapPackage
        )
    }

    /**
     * The base string is platformName and systemProperty joined by a space, for example "Linux
     * 6.1". On Linux with non-empty settings, the name and version are put in front, followed by a
     * table string, then the base string and a closing parenthesis. currentSettings() is called up
     * to three times.
     */
    private fun buildPlatformString(): String {
        val str = "${PlatformInfo.platformName} ${PlatformInfo.systemProperty}"
        if (PlatformInfo.isLinux && currentSettings() != Settings.holder.empty()) {
            return "${currentSettings().name} ${currentSettings().version}${strings[12]}$str)"
        }
        return str
    }

    companion object {
        /**
         * Built once, when the companion object is initialized. Every key and message elsewhere in
         * the class is an index into this array.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the string table used by this class.
        private fun buildStrings(): Array<String> {
            // Fills up to 150 slots from two data parts. Each part is read as chunks; the first
            // chunk's length is set below, and every later chunk is preceded by one character
            // whose code is that chunk's length. Each part has its own XOR key.
            val result = arrayOfNulls<String>(150)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0002'.code
            var pos = -1
            var key = 89
            var secondPart = false
            // Each pass decodes one chunk into the next slot and then moves past it. If data
            // remains, the next character gives the next chunk's length. When the first part is
            // used up, the loop switches once to the second part with its own key and starting
            // length, and it stops after the second part is used up.
            while (true) {
                pos++
                val decoded = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                result[index++] = decoded
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '5'.code
                pos = -1
                key = 28
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * A one-character chunk gets an extra fixed XOR before decode applies the regular masks.
         * Longer chunks pass through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its position modulo
         * 7, so the masks repeat every seven characters. XOR can be reversed, so the same routine
         * both encodes and decodes.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 116
                    1 -> 12
                    2 -> 112
                    3 -> 104
                    4 -> 106
                    5 -> 84
                    else -> 97
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal table strings share one instance.
            return String(chars).intern()
        }
    }
}
