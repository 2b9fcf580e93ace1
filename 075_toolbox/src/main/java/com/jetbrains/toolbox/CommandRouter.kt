/*
 * Routes named commands, carried as fR requests, to the collaborators passed to the constructor,
 * and turns their events into outgoing state pairs and tray messages. Construction subscribes
 * twenty listeners, each given this router. Outgoing state goes through putState: until
 * flushPending runs, pairs wait in a lock-guarded list; flushPending replays them into
 * pendingStates, emits the current message and pause status, and sets initialized so later pairs
 * are pushed directly. handleCommand reads a command name from the request, calls one
 * collaborator, and returns a formatted result, an empty string, or error text built around an
 * unknown name. Every literal comes from a table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.jetbrains.toolbox.interop.bridge.MessageBuffer
import com.jetbrains.toolbox.interop.bridge.TrayInterop
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class CommandRouter(
    private val connectionManager: UpdateManager,
    private val userService: DiskUsageTracker,
    private val stateSource: ItemRegistry,
    private val storage: DeepLinkHandler,
    private val requests: UpdateManager2,
    private val launcher: LicenseChecker,
    private val installer: ProjectListManager,
    private val shell: BaseInstaller,
    private val loginHandler: Settings,
    private val updater: ToolboxUpdater,
    private val notifier: UriHandler,
    private val sessionManager: UsageReporter,
    private val scheduler: PersistentState,
    private val environment: AppContext2,
    private val config: Context,
) {
    /**
     * Kotlin runs init blocks and property initializers in source order, so this block runs before
     * the fields declared below it are assigned.
     */
    init {
        environment.settingsChanges().subscribe(SettingsListener(this))
        environment.windowChanges().subscribe(WindowListener(this))
        environment.networkChanges().subscribe(NetworkListener(this))
        environment.proxyChanges().subscribe(ProxyListener(this))
        environment.themeChanges().subscribe(ThemeListener(this))
        environment.localeChanges().subscribe(LocaleListener(this))
        loginHandler.selectionChanges().subscribe(AccountListener(this))
        environment.displayChanges().subscribe(DisplayListener(this))
        scheduler.itemChanges().subscribe(ItemListener(this))
        scheduler.statusChanges().subscribe(StatusListener(this))
        scheduler.messageChanges().subscribe(MessageListener(this))
        updater.updateChanges().subscribe(UpdateListener(this))
        userService.usageChanges().subscribe(UsageListener(this))
        stateSource.registryChanges().subscribe(RegistryListener(this))
        notifier.uriChanges().subscribe(UriListener(this))
        connectionManager.installChanges().subscribe(InstallListener(this))
        connectionManager.progressChanges().subscribe(ProgressListener(this))
        requests.requestChanges().subscribe(RequestListener(this))
        scheduler.stateChanges().subscribe(StateListener(this))
        scheduler.getFeeds().changes().subscribe(FeedListener(this))
    }

    /**
     * Outgoing (service, value) pairs, exposed read-only through getStates; filled only by
     * putState after initialization or by the replay in flushPending.
     */
    private val pendingStates = Queue<Pair<String, fR>>()
    private val messageSubject = Queue<MessageBuffer>()
    /**
     * Set to true only inside flushPending while holding the lock; putState reads it without the
     * lock as a fast path and then checks it again under the lock.
     */
    private var initialized = false
    private val lock = ReentrantLock()
    /**
     * Holds pairs produced before flushPending, in arrival order; guarded by lock, and putState
     * keeps at most one copy of each equal pair.
     */
    private val queuedStates = mutableListOf<Pair<String, fR>>()

    fun getStates(): ReadOnlyQueue<Pair<String, fR>> = pendingStates.getFlow()

    fun getMessages(): ReadOnlyQueue<MessageBuffer> = messageSubject.getFlow()

    /**
     * Unlike getMessages, this hands out the writable queue, so callers can push messages into the
     * same stream the router writes to.
     */
    fun getMessageQueue(): Queue<MessageBuffer> = messageSubject

    /**
     * The order matters: queued pairs are replayed first, then the primary message and the pause
     * status are reported, and initialized is set last, still under the lock. A putState call
     * racing with this method waits on the lock, sees initialized, and pushes after the replayed
     * pairs, so no pair is lost or reordered ahead of them.
     */
    fun flushPending() {
        lock.withLock {
            W7.i.b(strings[146])
            for (item in queuedStates) {
                W7.i.a("${strings[73]}${item.first}${strings[117]}")
                pendingStates.push(item)
            }
            queuedStates.clear()
            reportMessage(scheduler.getSettings(), primary = true)
            reportStatus(scheduler.getSettings())
            // The environment is activated only when the config does not report background mode;
            // the empty branch does nothing.
            if (config.isBackground()) {
            } else {
                environment.activate()
            }
            initialized = true
        }
    }

    fun openPrimary() {
        Opener.open(environment.getPrimaryTarget())
    }

    fun openSecondary() {
        Opener.open(environment.getSecondaryTarget())
    }

    /**
     * Every space in the URI is replaced with a table string before it is handed to storage.open.
     */
    fun writeLine(uri: String) {
        storage.open(uri.replace(" ", strings[68]))
    }

    /**
     * Pushes a fixed message built from two table strings and an empty payload; the strings[94]
     * command also uses it after a restarting reset.
     */
    fun sendAck() {
        messageSubject.push(TrayInterop.createMessage(strings[119], strings[44], ""))
    }

    /**
     * Matches the request's command field against table strings in the order listed. Query
     * commands return ReportFileStore.format of the collected data, action commands return an
     * empty string, and an unknown name returns that name wrapped between strings[127] and
     * strings[72].
     */
    fun handleCommand(request: fR): String = when (val command = JsonUtils.getString(request.a(strings[67]))) {
        strings[25] -> ReportFileStore.format(collectInfo())
        strings[23] -> {
            connectionManager.dispatchEvent(FeedEvent.USER_REQUEST)
            ""
        }

        strings[133] -> {
            updater.setAutoUpdate(false)
            ""
        }

        strings[147] -> {
            connectionManager.setAutoUpdate(false)
            ""
        }

        strings[47] -> {
            loginHandler.select(JsonUtils.getString(request.a(strings[36])))
            ""
        }

        strings[89] -> ReportFileStore.format(updater.getStatus())
        strings[58] -> ReportFileStore.format(connectionManager.getCurrentPath())
        strings[125] -> {
            sessionManager.reset()
            shell.refresh()
            ""
        }

        strings[64] -> {
            shell.browse(JsonUtils.getString(request.a(strings[104])))
            ""
        }

        strings[111] -> {
            shell.navigate(JsonUtils.getString(request.a(strings[59])))
            ""
        }

        strings[40] -> {
            shell.navigate(strings[3])
            ""
        }

        strings[53] -> {
            // Both lists are optional, and a missing key yields an empty list, so
            // sessionManager.configure always receives two lists.
            val forwards = request.a(strings[12])?.let { JsonUtils.getArray(it) }?.map { JsonUtils.getString(it) } ?: emptyList()
            val relays = request.a(strings[13])?.let { JsonUtils.getArray(it) }?.map { JsonUtils.getString(it) } ?: emptyList()
            sessionManager.configure(forwards, relays)
            ""
        }

        strings[7] -> {
            launchInstaller()
            ""
        }

        strings[14] -> {
            sessionManager.setActive(true)
            ""
        }

        strings[71] -> {
            sessionManager.record(
                JsonUtils.getString(request.a(strings[122])),
                JsonUtils.getString(request.a(strings[109])),
                JsonUtils.getObject(request.a(strings[16]))
            )
            ""
        }

        strings[43] -> {
            environment.activate()
            ""
        }

        strings[124] -> {
            Opener.open(environment.getExtraTarget())
            ""
        }

        strings[0] -> {
            shell.stop()
            ""
        }

        strings[123] -> {
            scheduler.restore(JsonUtils.getObject(request.a(strings[51])))
            ""
        }

        strings[45] -> ReportFileStore.format(scheduler.getSnapshot())
        // Resolves a file inside the settings directory and checks its absolute path with
        // NameFilter.check; only when that and the scheduler update succeed is the flag stored.
        // Any Throwable is caught and reported as an empty-object state under strings[17], and the
        // command still returns an empty string.
        strings[9] -> {
            val disconnectFlag = JsonUtils.getString(request.a(strings[136]))
            val parentDir = File(scheduler.getSettings().getDirectory())
            val outputFile = FileUtils.resolve(parentDir, strings[137])
            try {
                NameFilter.check(outputFile.absolutePath, true)
                scheduler.update(NameSender(disconnectFlag))
            } catch (e: Throwable) {
                // Goes through putState, so an error raised before flushPending is queued rather
                // than pushed.
                putState(strings[17], JsonUtils.objectOf())
            }
            ""
        }

        // After toggling the feed, it dispatches the same USER_REQUEST event that the strings[23]
        // command sends.
        strings[118] -> {
            scheduler.getFeeds().setEnabled(JsonUtils.getString(request.a(strings[37])), JsonUtils.getBoolean(request.a(strings[82])))
            connectionManager.dispatchEvent(FeedEvent.USER_REQUEST)
            ""
        }

        strings[138] -> {
            requests.attach(shell)
            ""
        }

        strings[139] -> {
            requests.detach()
            ""
        }

        strings[79] -> {
            val endpoint = JsonUtils.getString(request.a(strings[145]))
            // The work is posted through Callback.post with this router and the endpoint, not run
            // inline, so the command returns before RequestApplier runs.
            Callback.post(RequestApplier(this, endpoint))
            ""
        }

        strings[54] -> {
            applyFlags(
                JsonUtils.getBoolean(request.a(strings[10])),
                JsonUtils.getBoolean(request.a(strings[129]))
            )
            ""
        }

        strings[115] -> {
            installer.reload()
            ""
        }

        strings[27] -> {
            connectionManager.copySettings(JsonUtils.getObject(request.a(strings[86])), JsonUtils.getObject(request.a(strings[130])))
            ""
        }

        strings[84] -> {
            scheduleHide(JsonUtils.getObject(request.a(strings[120])), JsonUtils.getBoolean(request.a(strings[96])))
            ""
        }

        strings[75] -> {
            scheduleShow(JsonUtils.getObject(request.a(strings[120])), JsonUtils.getBoolean(request.a(strings[116])))
            ""
        }

        strings[131] -> {
            // scheduleReplace takes (item, before) but builds ItemReplace(before, item), so the
            // order of the two request fields is swapped on the way in.
            scheduleReplace(JsonUtils.getObject(request.a(strings[120])), JsonUtils.getObject(request.a(strings[105])))
            ""
        }

        strings[148] -> {
            scheduleRemove(JsonUtils.getObject(request.a(strings[120])))
            ""
        }

        strings[46] -> {
            connectionManager.changeVersion(JsonUtils.getObject(request.a(strings[83])), JsonUtils.getObject(request.a(strings[105])))
            ""
        }

        strings[38] -> {
            connectionManager.install(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[63] -> {
            connectionManager.installVersion(JsonUtils.getObject(request.a(strings[62])), JsonUtils.getObject(request.a(strings[105])))
            ""
        }

        strings[65] -> {
            connectionManager.launch(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[15] -> {
            connectionManager.cancelAll()
            ""
        }

        strings[5] -> {
            connectionManager.update(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[93] -> {
            connectionManager.uninstall(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[106] -> {
            connectionManager.openWith(JsonUtils.getObject(request.a(strings[62])), JsonUtils.getString(request.a(strings[102])))
            ""
        }

        strings[98] -> {
            connectionManager.cancel(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[128] -> {
            notifier.handle(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[100] -> {
            connectionManager.openLink(JsonUtils.readString(request.a(strings[6])), strings[55])
            ""
        }

        strings[26] -> {
            connectionManager.openLink(JsonUtils.readString(request.a(strings[61])), strings[21])
            ""
        }

        strings[50] -> {
            connectionManager.reveal(JsonUtils.getObject(request.a(strings[62])))
            ""
        }

        strings[108] -> {
            connectionManager.openWith(JsonUtils.getObject(request.a(strings[62])), JsonUtils.readString(request.a(strings[126])))
            ""
        }

        // The scheduler receives the whole request first, and only then does connectionManager
        // change the version, using the same fields as the strings[46] command.
        strings[19] -> {
            scheduler.update(StateUpdate(request))
            connectionManager.changeVersion(JsonUtils.getObject(request.a(strings[62])), JsonUtils.getObject(request.a(strings[105])))
            ""
        }

        strings[41] -> {
            connectionManager.runWith(JsonUtils.getObject(request.a(strings[62])), shell)
            ""
        }

        strings[56] -> {
            connectionManager.setOption(JsonUtils.getObject(request.a(strings[62])), JsonUtils.getObject(request.a(strings[140])))
            ""
        }

        strings[69] -> {
            connectionManager.moveTo(JsonUtils.getObject(request.a(strings[62])), JsonUtils.getObject(request.a(strings[140])))
            ""
        }

        // A restarting reset is followed by sendAck, so this command pushes a message as well as
        // acting.
        strings[94] -> {
            sessionManager.reset(restart = true)
            sendAck()
            ""
        }

        else -> {
            "${strings[127]}$command${strings[72]}"
        }
    }

    /**
     * Publishes an empty object under strings[18], going through putState so it is queued before
     * initialization like any other pair.
     */
    private fun publishEmptyState() = putState(strings[18], JsonUtils.objectOf())

    /**
     * Before flushPending, equal pairs are de-duplicated by removing the old copy and appending
     * the new one. For example, with [(a,x),(b,y)] queued, putState(a,x) leaves [(b,y),(a,x)].
     * After initialization every call pushes directly, with no de-duplication.
     */
    private fun putState(service: String, value: fR) {
        if (!initialized) {
            lock.withLock {
                if (initialized) {
                } else {
                    // Equality uses == on the fR value, so two pairs count as duplicates only when
                    // both service and value are equal.
                    queuedStates.removeIf { it.first == service && it.second == value }
                    queuedStates += service to value
                    return
                }
            }
        }
        pendingStates.push(service to value)
    }

    /**
     * Builds one object per item and recurses into getChildren, so the output nests as deep as the
     * item tree; the state is stored as its toString text.
     */
    private fun serialize(series: ItemEvent): fR {
        val u = strings
        return JsonUtils.objectOf(
            u[37] to (series.getId()),
            u[95] to (series.getName()),
            u[87] to (series.getVersion()),
            u[28] to (series.getBuild()),
            u[112] to (series.getChannel()),
            u[57] to (series.getPath()),
            u[34] to (series.getState().toString()),
            u[35] to (series.getIcon()),
            u[99] to (series.getDescription()),
            u[42] to (series.getType()),
            u[70] to (series.getChildren().map { serialize(it) })
        )
    }

    /**
     * A non-empty message is logged and pushed, and the method returns. With empty text, the
     * primary call from flushPending only logs, while other calls log and push a message with an
     * empty payload under a different first string.
     */
    private fun reportMessage(status: SettingsStore, primary: Boolean = false) {
        val text = status.getMessage()
        if (text.isNotEmpty()) {
            W7.i.b("${strings[113]}$text")
            messageSubject.push(TrayInterop.createMessage(strings[20], strings[132], text))
            return
        }
        if (primary) {
            W7.i.b(strings[85])
        } else {
            W7.i.b(strings[149])
            messageSubject.push(TrayInterop.createMessage(strings[11], strings[132], ""))
        }
    }

    /**
     * Picks one of two table strings by isPaused, logs it, and always pushes it as a message, so
     * every call emits exactly one message.
     */
    private fun reportStatus(status: SettingsStore) {
        val pauseState = if (status.isPaused()) strings[22] else strings[114]
        W7.i.b("${strings[141]}$pauseState")
        messageSubject.push(TrayInterop.createMessage(strings[74], strings[101], pauseState))
    }

    private fun scheduleShow(item: fR, primary: Boolean) = scheduler.update(ItemShow(item, primary))

    private fun scheduleHide(item: fR, primary: Boolean) = scheduler.update(ItemHide(item, primary))

    private fun scheduleReplace(item: fR, before: fR) = scheduler.update(ItemReplace(before, item))

    private fun scheduleRemove(item: fR) = scheduler.update(ItemRemove(item))

    /**
     * launcher.setEnabled always receives flag1, but flag2 reaches the scheduler only when flag1
     * is true; with flag1 false, flag2 is ignored.
     */
    private fun applyFlags(flag1: Boolean, flag2: Boolean) {
        launcher.setEnabled(flag1)
        if (flag1) {
            scheduler.update(FlagSetter3(flag2))
        }
    }

    /**
     * Deactivates the session before reading its target. With launcher support, it runs the found
     * executable with strings[30] and the path. Any failure, including a missing executable, is
     * logged and falls back to shell.browse. Without launcher support, it browses the path
     * directly.
     */
    private fun launchInstaller() {
        sessionManager.setActive(false)
        val path = sessionManager.getTarget()
        if (Settings2.supportsLauncher()) {
            val args = listOf(strings[30], path)
            try {
                // The elvis throw turns a missing executable into an exception, so it takes the
                // same logged fallback as a failed run.
                ProcessRunner.run(AppPaths.find(strings[1]) ?: throw NullPointerException(), args)
                return
            } catch (e: Throwable) {
                W7.i.d("${strings[92]}$path${strings[4]}")
                shell.browse(path)
                return
            }
        }
        shell.browse(path)
    }

    /**
     * The family name is lowercased with the default locale, two entries are the fixed constants
     * 90 and 140, and the last entry is the negation of isRestricted.
     */
    private fun collectInfo(): fR = JsonUtils.objectOf(
        strings[135] to Settings2.getFamily().lowercase(Locale.getDefault()),
        strings[39] to describeSystem(),
        strings[8] to (shell.getVersion()),
        strings[24] to (90),
        strings[31] to (140),
        strings[97] to (!Settings2.isRestricted())
    )

    /**
     * With host info available and a host system different from the current one, the result is the
     * host name and version, then strings[144], then the platform text and a closing parenthesis.
     * Otherwise the result is just "name version" of the platform, for example "N V".
     */
    private fun describeSystem(): String {
        val platform = "${Settings2.getName()} ${Settings2.getVersion()}"
        return if (Settings2.hasHostInfo() && FileUtils.hostSystem() != SystemInfo.current()) "${FileUtils.hostSystem().getName()} ${FileUtils.hostSystem().getVersion()}${strings[144]}$platform)" else platform
    }

    companion object {
        /**
         * Table of 150 entries, filled once when the companion object is initialized; every
         * literal in the class indexes into it.
         */
        private val strings: Array<String>

        // Decodes the obfuscated string table from its chunked blocks
        init {
            val decoded = arrayOfNulls<String>(150)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u0017'.code
            var index = -1
            var key = 111
            var lastBlock = false
            // Each pass takes chunkLength characters after index, decodes them with the current
            // key and stores them in the next slot. The character right after a chunk gives the
            // next chunk's length. When the first block runs out, the loop switches to the second
            // block with its own key and starting length, and it stops when that block ends.
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\u001e'.code
                index = -1
                key = 83
                lastBlock = true
            }
            strings = decoded as Array<String>
        }

        /**
         * Only a single-character chunk gets an extra XOR with 0x1e before decoding; longer chunks
         * are returned unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        /**
         * The mask cycles through seven values by position, and each char is XORed with key xor
         * mask; with key 111 at position 0 that is 111 xor 19 = 124. Results are interned, so
         * equal entries share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 19
                    1 -> 43
                    2 -> 90
                    3 -> 96
                    4 -> 110
                    5 -> 36
                    else -> 30
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
