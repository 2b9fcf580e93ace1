/*
 * Coordinates one background session run against a target token. start checks the token, takes the
 * busy flag through acquireLock and hands the work to Launcher; runSession then installs a
 * download, and sendUpdate opens a client session and executes a command list that includes this
 * process's id. The shared state is the AtomicReference holding the current ConnectionState plus
 * the AtomicBoolean busy, which LockReleaser clears. refreshState replaces the state from updater
 * and notifies listeners only when the snapshot changed, and failures reach the notifier through
 * logError.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.a.W7

class SessionManager2(
    private val config: Config,
    private val client: ToolboxInstallManager,
    private val storage: UpdateInstaller,
    private val notifier: Notifier,
    private val taskFactory: RequestOptions,
    private val logger: Downloader,
    private val events: ItemContext,
    private val options: SettingsSnapshot,
    private val reporter: ActionFacade,
    private val updater: Updater,
    private val installer: Installer2
) : SessionHandler {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so these
     * registrations run before listeners, state and busy below are assigned.
     */
    init {
        config.c().a(RefreshOnEvent(this))
        events.b().a(RefreshOnPairChange(this))
        client.c().a(ScheduleRefresh(this))
    }

    private val listeners = ChangeNotifier<fR>()
    /**
     * Starts out disconnected, with no active flag, no target and an object from
     * ConfigBuilder.objectOf as the snapshot.
     */
    private val state = AtomicReference(ConnectionState(false, null, ConfigBuilder.objectOf()))
    /**
     * Stays true while a session run holds the lock; acquireLock sets it and LockReleaser clears
     * it.
     */
    internal val busy = AtomicBoolean(false)

    /**
     * Returns a flow of the snapshots published when the state changes.
     */
    val getListeners: Flow<fR>
        get() = listeners.view

    /**
     * Reads state once in isConnected and again below, so the second read can see a null target;
     * that case is logged and, unless force is set, reported.
     */
    fun reconnect(force: Boolean) {
        if (!this.isConnected) return
        val currentToken = state.get().target

        if (currentToken == null) {
            W7.i.a(strings[23])
            if (!force) logError(strings[29])
            return
        }

        // force is passed on as the quiet flag, which suppresses the user-facing error when the
        // lock is already taken.
        this.start(currentToken, force)
    }

    /**
     * Copies the current snapshot through ConfigBuilder.toObject and adds the busy flag under one
     * key, so listeners see both in a single object.
     */
    fun createRequest(): fR {
        val props = ConfigBuilder.toObject(state.get().snapshot)
        props.a(strings[27], busy.get())
        return props
    }

    val isConnected: Boolean
        get() = state.get().target != null

    override fun isAllowed(refreshToken: EncodedContent): Boolean {
        return checker.matches(refreshToken.b())
    }

    override fun connect(refreshToken: EncodedContent) {
        this.start(refreshToken, false)
    }

    private fun runSession(
        lock: Releasable,
        refreshToken: EncodedContent,
        quiet: Boolean
    ) {
        // progressMq is removed in the finally block whatever the outcome.
        val progressMq = taskFactory.createSession(strings[0], ProgressType.INDETERMINATE)
        val destination = storage.resolveFile(strings[8], strings[31])
        val item = AppSource(
            false,
            destination,
            strings[6],
            strings[39]
        )

        reporter.sendToolActionNamed(strings[28], progressMq.b(), refreshToken.e(), null, quiet)

        try {
            val task = DownloadTask(item, refreshToken, null)
            val dltManager = client.install(task, progressMq, emptyList())
            val extTracker = dltManager.c()
            // sendUpdate releases the lock itself when it fails, and the finally block below
            // releases it again. That second call finds busy already false, so LockReleaser logs
            // its message.
            sendUpdate(lock, extTracker as AnalysisResult, quiet)
        } catch (e: Throwable) {
            W7.i.d(e, strings[15] + refreshToken.c() + strings[26])
            // Which failure action gets reported depends on whether progress is still running, and
            // only the not-running branch shows the error through logError.
            if (progressMq.isRunning) {
                reporter.sendToolActionNamed(strings[18], progressMq.b(), refreshToken.e(), strings[34], quiet)
            } else {
                reporter.sendToolActionNamed(strings[32], progressMq.b(), refreshToken.e(), strings[37], quiet)
                val msg = e.message ?: strings[38]
                logError(msg)
            }
        } finally {
            lock.release()
            progressMq.remove()
        }
    }

    private fun start(refreshToken: EncodedContent, equery: Boolean) {
        // Rejects a token whose b() value fails the shared check before the lock is taken, so a
        // rejected token never sets busy.
        if (!checker.matches(refreshToken.b())) {
            logError(strings[33])
            return
        }

        // A null result means another run already holds busy, and the quiet flag then decides
        // whether the user is told.
        val args = acquireLock()
        if (args == null) {
            W7.i.a(strings[16])
            if (!equery) logError(strings[21])
            return
        }

        // The LockReleaser travels with the launched task, so busy stays set until that task's run
        // releases it.
        Launcher.launch(LogAndScheduleTask(this, refreshToken, args, equery))
    }

    private fun sendUpdate(
        lockReleaser: Releasable,
        lock: AnalysisResult,
        quiet: Boolean
    ) {
        W7.i.a(strings[19])
        val session = client.newSession(lock)

        if (session == null) {
            W7.i.a(strings[11] + lock + strings[3])
            logError(strings[35] + lock.n().p())
            lockReleaser.release()
            return
        }

        // The command list ends with this process's id. When PlatformInfo.g() is true, one more
        // table entry and the canonical path of the parent app directory are appended.
        val currentPid = currentPid()
        val props = listOf(
            strings[20],
            strings[22],
            strings[13],
            currentPid.toString()
        )

        val propsWithBundle: List<String> = if (PlatformInfo.g()) {
            val dir = AppDirectories.getParentDir()
            W7.i.b(strings[4] + dir)
            props + strings[1] + dir.canonicalPath
        } else {
            props
        }

        try {
            session.execute(propsWithBundle)
            W7.i.b(strings[24])
            // installer.q() runs only after execute returns; any throwable is reported and
            // releases the lock.
            installer.q()
        } catch (e: Throwable) {
            W7.i.b(e, strings[30] + e.message)
            logError(e.message ?: strings[46])
            lockReleaser.release()
        }
    }

    private fun currentPid(): Long {
        return ProcessHandle.current().pid()
    }

    private fun logError(msg: String) {
        notifier.b(strings[43] + msg)
    }

    private fun acquireLock(): LockReleaser? {
        // compareAndExchange returns the prior value. For example, an idle flag returns false,
        // which means this call set busy to true and now owns it.
        val wasWaiting = busy.compareAndExchange(false, true)
        if (!wasWaiting) {
            return LockReleaser(this)
        }
        return null
    }

    private fun refreshState() {
        // Keeps a copy of the old snapshot and compares it with the new state's snapshot by
        // equals, and listeners get createRequest() only when they differ.
        val previous = ConfigBuilder.toObject(state.get().snapshot)
        val newState = updater.a()
        state.set(newState)
        if (previous != this.state.get().snapshot) {
            listeners.notifyListeners(createRequest())
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table in two passes, each with its own key.
            val decoded = Array(47) { "" }
            var count = 0
            var data = ""
            var dataLength = data.length
            // The first chunk has 18 chars, and each later chunk length is read from the char
            // following the previous chunk.
            var chunkLength = 18
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(90, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) break
                chunkLength = data[pos].code
            }
            data = ""
            dataLength = data.length
            chunkLength = 8
            pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(67, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) break
                chunkLength = data[pos].code
            }
            strings = decoded
        }

        /**
         * A single ValueChecker is shared by every instance for the token check.
         */
        val checker = ValueChecker()

        /**
         * XORs each char with i XOR one of seven position keys, and the keys repeat every seven
         * chars.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            for (pos in cs.indices) {
                val key = when (pos % 7) {
                    0 -> 0x52
                    1 -> 0x64
                    2 -> 0x62
                    3 -> 0x6b
                    4 -> 0x10
                    5 -> 0x6b
                    else -> 0x12
                }
                cs[pos] = (cs[pos].code xor (i xor key)).toChar()
            }
            return String(cs).intern()
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x12).toChar()
            }
            return cs
        }
    }
}
