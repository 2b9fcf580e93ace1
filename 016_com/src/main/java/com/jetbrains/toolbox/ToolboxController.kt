/*
 * Sits between a client that sends keyed commands and the app's modules. handleCommand reads an
 * action from a command object, calls the matching module method and returns either a compact JSON
 * reply or an empty string. Events from those modules arrive through the handlers subscribed in
 * init and leave on two outputs: resultBus carries (command id, payload) pairs and stateBus
 * carries text messages built by TrayBootstrap. Results produced before flushPending runs are held
 * in pendingResults under lock; flushPending releases them in order, sends the current state
 * messages and sets ready, after which putResult emits at once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.jetbrains.toolbox.interop.nativegui.ByteMessage
import com.jetbrains.toolbox.interop.nativegui.TrayBootstrap
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W8

class ToolboxController(
    private val updates: ClientModule,
    private val deviceManager: CacheSizeTracker,
    private val licenseStore: InstallRegistry,
    private val logger: UriRouter,
    private val commands: ToolboxSession,
    private val flags: ProductInfo,
    private val notifier: ProjectListController,
    private val installer: AbstractFileOperation,
    private val navigator: ProgressTracker,
    private val shortcuts: UpdateManager,
    private val proxyStore: LinkHandler,
    private val settings: StateHolder,
    private val connection: AppContext,
    private val appState: AppStateStore,
    private val telemetry: ArgumentParser
) {
    /**
     * Carries (command id, payload) pairs to whoever subscribes through getResults; it is written
     * only by putResult and flushPending.
     */
    private val resultBus = CacheStore<Pair<String, fR>>()
    /**
     * Carries text messages for the native side, read through getStates or getStateBus; each
     * notify method below emits at most one message per call.
     */
    private val stateBus = CacheStore<ByteMessage>()
    /**
     * Stays false until the end of flushPending and never returns to false, so it marks the one
     * switch from buffering to direct emission.
     */
    private var ready = false
    /**
     * Guards pendingResults and the switch of ready, so a result cannot be appended to the buffer
     * after flushPending has drained it.
     */
    private val lock = ReentrantLock()
    private val pendingResults = mutableListOf<Pair<String, fR>>()

    /**
     * The handlers are registered during construction, so module events can call back before
     * flushPending; that is why results go through putResult's buffer rather than straight to
     * resultBus.
     */
    init {
        appState.notifications().subscribe(NotificationSender(this))
        appState.sendAndCloseRequests().subscribe(SendAndCloseHandler(this))
        appState.defaultValueRequests().subscribe(DefaultValueHandler(this))
        appState.messageRequests().subscribe(SendMessageHandler(this))
        appState.sendAndRefreshRequests().subscribe(SendAndRefreshHandler(this))
        appState.refreshRequests().subscribe(RefreshHandler(this))
        navigator.selections().subscribe(SelectionHandler(this))
        appState.pairResults().subscribe(PairResultHandler(this))
        connection.queries().subscribe(QueryHandler(this))
        connection.emptyStateRequests().subscribe(EmptyStateSender(this))
        connection.settingsFlows().subscribe(SettingsFlowHandler(this))
        shortcuts.shortcutChanges().subscribe(ShortcutsHandler(this))
        deviceManager.changes().subscribe(ChangesHandler(this))
        licenseStore.conditions().subscribe(ConditionalDispatcher(this))
        proxyStore.resetRequests().subscribe(ResetStateHandler(this))
        updates.forwardedEvents().subscribe(ForwardEventHandler(this))
        updates.valueNotifications().subscribe(NotifyValuesHandler(this))
        commands.booleanResults().subscribe(BooleanResultHandler(this))
        connection.stateChanges().subscribe(ChangeListener(this))
        connection.events.valueUpdates().subscribe(ValueUpdateHandler(this))
    }

    /**
     * Goes through putResult, so before flushPending this empty object is queued rather than
     * emitted, and a repeat replaces the earlier queued copy.
     */
    private fun publishEmptyState() {
        putResult(strings[82], objectOf())
    }

    /**
     * Recurses over children, so the payload nests to the same depth as the snapshot tree; the
     * state enum is sent as its toString text, not as an object.
     */
    private fun toPayload(snapshot: ProgressSnapshot): fR = objectOf(
        strings[73] to snapshot.id,
        strings[11] to snapshot.title,
        strings[109] to snapshot.description,
        strings[81] to snapshot.current,
        strings[89] to snapshot.total,
        strings[70] to snapshot.remainingMillis,
        strings[119] to snapshot.state.toString(),
        strings[9] to snapshot.cancellable,
        strings[149] to snapshot.group,
        strings[139] to snapshot.flagged,
        strings[17] to snapshot.children.map { toPayload(it) }
    )

    /**
     * The whole flush runs under lock, so a putResult racing with it waits and then sees ready
     * true, which keeps every buffered result ahead of later ones. Calling it again finds an empty
     * buffer but still re-sends the state messages.
     */
    fun flushPending() = lock.withLock {
        W8.i.b(strings[85])
        pendingResults.forEach { entry ->
            W8.i.a("${strings[12]}${entry.first}${strings[104]}")
            resultBus.emit(entry)
        }
        pendingResults.clear()
        // checkForUpdate is true here, so when the state has no language, notifyStatus only logs
        // and emits nothing.
        notifyStatus(connection.currentState, checkForUpdate = true)
        notifyState(connection.currentState)
        // The app state is reset only when telemetry reports no version, and this happens before
        // ready is set.
        if (!telemetry.hasVersion()) {
            appState.reset()
        }
        ready = true
    }

    fun openPrimary() = publishUnit(appState.primaryBus())

    fun openSecondary() = publishUnit(appState.secondaryBus())

    /**
     * The language branch wins whenever the value is non-empty. For example, with language empty
     * and checkForUpdate false, a message with an empty third argument is emitted; with
     * checkForUpdate true, nothing is emitted.
     */
    private fun notifyStatus(state: State, checkForUpdate: Boolean) {
        val currentVersion = state.language
        if (currentVersion.isNotEmpty()) {
            W8.i.b("${strings[42]}$currentVersion")
            stateBus.emit(TrayBootstrap.buildTextMessage(strings[140], strings[53], currentVersion))
            return
        }
        if (!checkForUpdate) {
            W8.i.b(strings[50])
            stateBus.emit(TrayBootstrap.buildTextMessage(strings[135], strings[106], ""))
        } else {
            W8.i.b(strings[46])
        }
    }

    private fun notifyState(state: State) {
        // Picks one of two fixed texts from the telemetry flag, so the receiver always gets an
        // explicit value rather than an absent one.
        val cmd = if (state.isTelemetryEnabled) strings[134] else strings[76]
        W8.i.b("${strings[97]}$cmd")
        stateBus.emit(TrayBootstrap.buildTextMessage(strings[22], strings[106], cmd))
    }

    /**
     * Sends the theme string as is, with the same second argument that notifyState and the
     * empty-language case of notifyStatus use.
     */
    private fun notifyUpdateKey(state: State) {
        stateBus.emit(TrayBootstrap.buildTextMessage(strings[15], strings[106], state.theme))
    }

    /**
     * Every space is replaced before routing, not only the first one.
     */
    fun printMessage(message: String) = logger.route(message.replace(" ", strings[29]))

    /**
     * Query actions return compact JSON, most actions return an empty string after acting, and an
     * unknown action returns a text built around the action name. A missing action key goes
     * through getString like any other value.
     */
    fun handleCommand(command: fR): String {
        when (val action = getString(command.a(strings[2]))) {
            // Built fresh on each call from PlatformInfo and the installer, so it reflects the
            // current target path.
            strings[48] -> return JsonSerializer.instance.writeCompact(buildSystemInfo())
            strings[18] -> updates.dispatchAction(FeedEvent.USER_REQUEST)
            strings[39] -> shortcuts.setActive(false)
            strings[79] -> updates.setEnabled(false)
            strings[96] -> navigator.cancelTask(getString(command.a(strings[24])))
            strings[34] -> return JsonSerializer.instance.writeCompact(shortcuts.describe())
            strings[138] -> return JsonSerializer.instance.writeCompact(updates.getCurrentPath())
            strings[83] -> {
                settings.updateFlags()
                installer.applyAbsolutePath()
            }

            strings[28] -> installer.setPathFromString(getString(command.a(strings[7])))
            strings[117] -> installer.verifyPath(getString(command.a(strings[105])))
            strings[150] -> installer.verifyPath(strings[141])
            strings[26] -> {
                // A missing key or a non-array value gives an empty list instead of failing, so
                // both lists are always passed.
                val blockedList = command.a(strings[36])?.asArray()?.map { node -> getString(node) } ?: emptyList()
                val ignoredList = command.a(strings[136])?.asArray()?.map { node -> getString(node) } ?: emptyList()
                settings.setPathLists(blockedList, ignoredList)
            }

            strings[47] -> runInstaller()
            strings[122] -> settings.refresh(force = true)
            strings[88] -> {
                settings.sendRawAction(
                    getString(command.a(strings[10])),
                    getString(command.a(strings[30])),
                    command.a(strings[144]).asObjectOrNew()
                )
            }

            strings[145] -> appState.reset()
            strings[114] -> publishUnit(appState.auxiliaryBus())
            strings[54] -> installer.prepare()
            strings[116] -> connection.replaceState(command.a(strings[118]).asObjectOrNew())
            strings[63] -> return JsonSerializer.instance.writeCompact(connection.toJson())
            strings[147] -> {
                val newDownloadDir = getString(command.a(strings[102]))
                // The backup target is a child of the download directory that is current before
                // the change, not of the new one.
                val targetValue = FileUtils.resolveChild(File(connection.currentState.downloadDir), strings[91])
                // Any failure in validation or in the state update publishes a fixed result with
                // an empty payload and skips the change; nothing is thrown to the caller.
                try {
                    ApplicationInstaller.pathGuard.validateAndBackup(targetValue.absolutePath, skipValidation = true)
                    connection.updateState(ApplyStringLambda(newDownloadDir))
                } catch (ex: Throwable) {
                    putResult(strings[146], objectOf())
                }
            }

            strings[100] -> {
                // The toggle happens first, so the feed refresh dispatched next sees the new
                // value.
                connection.events.toggle(
                    getString(command.a(strings[73])),
                    getBoolean(command.a(strings[40]))
                )
                updates.dispatchAction(FeedEvent.USER_REQUEST)
            }

            strings[92] -> commands.notifyListener(installer)
            strings[66] -> commands.initialize()
            strings[129] -> {
                val commandId = getString(command.a(strings[14]))
                // Runs asynchronously, so this branch returns an empty string before the entry is
                // cleared.
                Dispatcher.launch(ClearEntryAction(this, commandId))
            }

            strings[93] -> applyFlags(
                getBoolean(command.a(strings[75])),
                getBoolean(command.a(strings[128]))
            )

            strings[55] -> notifier.dispatchAll()
            strings[6] -> updates.loadFromFile(
                command.a(strings[72]).asObjectOrNew(),
                command.a(strings[68]).asObjectOrNew()
            )

            strings[32] -> sendRefresh(
                command.a(strings[62]).asObjectOrNew(),
                getBoolean(command.a(strings[98]))
            )

            strings[65] -> sendUpdate(
                command.a(strings[62]).asObjectOrNew(),
                getBoolean(command.a(strings[31]))
            )

            strings[130] -> sendPair(
                command.a(strings[62]).asObjectOrNew(),
                command.a(strings[57]).asObjectOrNew()
            )

            strings[95] -> sendSingle(command.a(strings[62]).asObjectOrNew())
            strings[131] -> updates.switchVersionAsync(
                command.a(strings[142]).asObjectOrNew(),
                command.a(strings[57]).asObjectOrNew()
            )

            strings[84] -> updates.startInstall(command.a(strings[90]).asObjectOrNew())
            strings[107] -> updates.switchVersion(
                command.a(strings[90]).asObjectOrNew(),
                command.a(strings[57]).asObjectOrNew()
            )

            strings[99] -> updates.verifyItem(command.a(strings[90]).asObjectOrNew())
            strings[123] -> updates.refreshAll()
            strings[143] -> updates.rollbackItem(command.a(strings[90]).asObjectOrNew())
            strings[21] -> updates.requestLaunch(command.a(strings[90]).asObjectOrNew())
            strings[5] -> updates.updateChannel(
                command.a(strings[90]).asObjectOrNew(),
                getString(command.a(strings[59]))
            )

            strings[103] -> updates.restoreItem(command.a(strings[90]).asObjectOrNew())
            strings[148] -> proxyStore.post(command.a(strings[90]).asObjectOrNew())
            strings[33] -> updates.applyBatch(command.a(strings[37]).asArrayOrNew(), strings[108])
            strings[27] -> updates.applyBatch(command.a(strings[61]).asArrayOrNew(), strings[51])
            strings[67] -> updates.refreshItem(command.a(strings[90]).asObjectOrNew())
            strings[52] -> updates.switchVersions(
                command.a(strings[90]).asObjectOrNew(),
                command.a(strings[137]).asArrayOrNew()
            )

            strings[74] -> {
                // The state is updated from the raw command before the asynchronous version switch
                // starts.
                connection.updateState(ApplyFirstStringLambda(command))
                updates.switchVersionAsync(
                    command.a(strings[90]).asObjectOrNew(),
                    command.a(strings[57]).asObjectOrNew()
                )
            }

            strings[115] -> updates.applyPolicy(
                command.a(strings[90]).asObjectOrNew(),
                installer
            )

            strings[127] -> updates.notifyChannels(
                command.a(strings[90]).asObjectOrNew(),
                command.a(strings[78]).asObjectOrNew()
            )

            strings[4] -> updates.applySettings(
                command.a(strings[90]).asObjectOrNew(),
                command.a(strings[78]).asObjectOrNew()
            )

            strings[133] -> {
                // Flags are refreshed before the reset message is emitted, so listeners react to
                // updated flags.
                settings.updateFlags(refresh = true)
                notifyReset()
            }

            else -> return "${strings[132]}$action${strings[125]}"
        }

        return ""
    }

    /**
     * Emits a message with an empty third argument; it is public, so other classes can trigger it
     * besides handleCommand.
     */
    fun notifyReset() {
        stateBus.emit(TrayBootstrap.buildTextMessage(strings[38], strings[113], ""))
    }

    /**
     * Subscribers see only results emitted after they subscribe through this view, including those
     * released by flushPending.
     */
    fun getResults(): EntryIndex<Pair<String, fR>> = resultBus.getSubscribable()

    fun getStates(): EntryIndex<ByteMessage> = stateBus.getSubscribable()

    /**
     * Exposes the bus itself rather than the subscribable view, so holders can emit on it too.
     */
    fun getStateBus(): CacheStore<ByteMessage> = stateBus

    // Results are buffered until flushPending() has run, then published directly.
    private fun putResult(commandId: String, payload: fR) {
        // Once ready is true, the lock is skipped entirely; the check inside the lock covers a
        // flush that completes between the two reads.
        if (ready || lock.withLock {
                if (!ready) {
                    // An identical earlier entry (same id and equal payload) is dropped, so a
                    // repeat moves to the end; the same id with a different payload is kept as a
                    // second entry.
                    pendingResults.removeIf { elem -> elem.first == commandId && elem.second == payload }
                    pendingResults.add(commandId to payload)
                    return@withLock false
                }
                return@withLock true
            }
        ) {
            resultBus.emit(commandId to payload)
        }
    }

    private fun sendUpdate(payload: fR, flag: Boolean) {
        connection.updateState(ApplyTwoStringLambda(payload, flag))
    }

    private fun sendRefresh(payload: fR, flag: Boolean) {
        connection.updateState(ApplyTwoStringFlagLambda(payload, flag))
    }

    /**
     * The lambda receives extra first and payload second, the reverse of this method's parameter
     * order.
     */
    private fun sendPair(payload: fR, extra: fR) {
        connection.updateState(ApplyThreeValuesLambda(extra, payload))
    }

    private fun sendSingle(payload: fR) {
        connection.updateState(ApplyGetStringLambda(payload))
    }

    /**
     * flag1 always reaches flags, but flag2 is applied only when flag1 is true; for example,
     * (false, true) leaves the connection state unchanged.
     */
    private fun applyFlags(flag1: Boolean, flag2: Boolean) {
        flags.applyState(flag1)
        if (flag1) {
            connection.updateState(ApplyBooleanLambda(flag2))
        }
    }

    /**
     * The non-forced refresh runs before the state is read, so the path reflects any pending
     * settings.
     */
    private fun runInstaller() {
        settings.refresh(force = false)
        val path = settings.getState()
        // Only on macOS is an elevated launch tried. Success returns early; any Throwable,
        // including a missing executable hit by the not-null assertion, is logged and falls
        // through to the in-process path below, which is the only path on other platforms.
        if (PlatformInfo.isMac) {
            try {
                ElevatedRunner.launchWithMode(
                    AppPaths.findExecutable(strings[64])!!,
                    listOf(strings[94], path)
                )
                return
            } catch (ex: Throwable) {
                W8.i.d("${strings[126]}$path${strings[87]}")
            }
        }
        installer.setPathFromString(path)
    }

    private fun buildSystemInfo(): fR = objectOf(
        strings[101] to PlatformInfo.getPlatformId().lowercase(Locale.getDefault()),
        strings[56] to describeOs(),
        strings[112] to installer.getTargetPath(),
        strings[69] to 90,
        strings[77] to 140,
        strings[19] to !PlatformInfo.isSnapPackaged
    )

    private fun describeOs(): String {
        val base = "${PlatformInfo.getPlatformPath()} ${PlatformInfo.getSystemProperty()}"
        // Linux gets a prefix only when the distribution info is not the empty value. For example,
        // name N and version V give "N V" plus the separator, the base text and a closing
        // parenthesis.
        if (PlatformInfo.isLinux && FileUtils.defaultInstance != ProductVersion.Companion.empty()) {
            return "${FileUtils.defaultInstance.getName()} ${FileUtils.defaultInstance.getVersion()}${strings[120]}$base)"
        }
        return base
    }

    companion object {
        /**
         * Decoded once when the class loads; handleCommand and the notify methods index it from 0
         * to 150.
         */
        private val strings = decodeStrings()

        // Each encoded block is a sequence of chunks; the char after a chunk gives the next chunk's length.
        private fun decodeStrings(): Array<String> {
            // Sized to match the largest index used above; both blocks fill it in sequence through
            // the shared index.
            val result = arrayOfNulls<String>(151)
            var index = 0
            var encoded = ""
            var length = encoded.length
            // The first chunk length is fixed here; each later length is read from the char that
            // follows a chunk, and pos skips that char.
            var chunkLength = 14
            var pos = -1
            while (true) {
                pos++
                val chunk = encoded.substring(pos, pos + chunkLength)
                // The first block is decoded with key 0x1D, the second with 0x2D, so the same
                // chunk text gives different strings in the two blocks.
                result[index++] = decodeString(0x1D, toCharBuffer(chunk))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = encoded[pos].code
            }

            encoded = ""
            length = encoded.length
            chunkLength = 5
            pos = -1
            while (true) {
                pos++
                val chunk = encoded.substring(pos, pos + chunkLength)
                result[index++] = decodeString(0x2D, toCharBuffer(chunk))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = encoded[pos].code
            }

            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a one-char chunk gets this extra XOR with 119, applied to its single char before
         * decodeString runs.
         */
        private fun toCharBuffer(s: String): CharArray {
            val buf = s.toCharArray()
            if (buf.size < 2) {
                buf[0] = (buf[0].code xor 119).toChar()
            }
            return buf
        }

        /**
         * Each char is XORed with the key combined with a value that cycles every seven positions,
         * so positions 0 and 7 use the same mask; the array is changed in place.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var pos = 0
            val length = chars.size
            while (length > pos) {
                val ch = chars[pos]
                val mask = key xor when (pos % 7) {
                    0 -> 41
                    1 -> 103
                    2 -> 123
                    3 -> 71
                    4 -> 20
                    5 -> 33
                    else -> 119
                }

                chars[pos] = (ch.code xor mask).toChar()
                pos++
            }

            // Interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
