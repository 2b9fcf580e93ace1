/*
 * Decides when update checks run and logs how long each one takes. Listeners built with this
 * object are attached in init to local settings changes, the remote feed, a file cache, the
 * project list and the update manager. requestCheck throttles incoming reasons using lastCheck,
 * and the actual work runs as actions on the shared CoroutineLauncher.
 */
package com.jetbrains.toolbox

import java.time.Instant
import org.tinylog.a.W7

class UpdateChecker(
    private val settings: LocalToolManager,
    private val updateService: InstallationSource,
    private val updater: Updater,
    projectListManager: ProjectListManager,
    fileItemCache: FileItemCache,
    updateManager: UpdateManager2
) {

    companion object {
        private val strings = object {
            val elapsedLabel = -4970625776272505568L.toStr()
            val reasonLabel = 1234307241248622453L.toStr()
        }
    }

    /**
     * The three constructor parameters without val are used only here to attach listeners and are
     * not kept as fields.
     */
    init {
        settings.changes.addListener(LocalFeedListener(this))
        updateService.feed.addListener(RemoteFeedListener(this))
        fileItemCache.entries.addListener(ChannelSettingsListener(this))
        projectListManager.stateFlow.addListener(ProjectsDetectedHandler(this))
        updateManager.stateChanged.addListener(LicenseInfoChangedHandler(this))
    }

    /**
     * The same queue is exposed two ways: updateReasons as the read-only flow from getFlow, and
     * reasonRelay as the mutable queue itself.
     */
    private val reasons = Queue<FeedEvent>()
    val updateReasons: ReadOnlyQueue<FeedEvent>
        get() {
            return reasons.getFlow()
        }
    val reasonRelay: Queue<FeedEvent>
        get() {
            return reasons
        }

    private var lastCheck = Instant.now()

    fun requestCheck(reason: FeedEvent) {
        // USER_REQUEST skips the five-minute window and always starts a full check.
        if (reason != FeedEvent.USER_REQUEST) {
            // Within five minutes of the last full check only some reasons trigger an immediate check
            if (lastCheck.plusSeconds(1 * 5 * 60).isAfter(Instant.now())) {
                if (reason != FeedEvent.WINDOW_SHOWN && reason != FeedEvent.SCHEDULED_UPDATE && reason != FeedEvent.BEFORE_DOWNLOAD) {
                    checkNow(reason)
                }
                return
            }
        }

        // The window restarts only when a CheckRequestAction is launched.
        lastCheck = Instant.now()
        val launcher = CoroutineLauncher.instance
        launcher.launch(CheckRequestAction(this, reason))
    }

    fun addListener(listener: (EntryBundle) -> Unit) {
        val launcher = CoroutineLauncher.instance
        launcher.launch(UpdateCheckTask(this, listener))
    }

    private fun checkNow(reason: FeedEvent) {
        val launcher = CoroutineLauncher.instance
        launcher.launch(CheckNowAction(this, reason))
    }

    /**
     * Measures updater.check in wall-clock milliseconds, then logs the elapsed value and the
     * reason between the two label strings.
     */
    private fun runCheckAndLog(reason: FeedEvent) {
        val start = System.currentTimeMillis()
        updater.check(reason)
        val elapsed = System.currentTimeMillis() - start
        val logger: org.tinylog.a.W7 = W7.i
        val element: StringBuilder = StringBuilder()
        logger.a(element.append(strings.elapsedLabel).append(elapsed).append(strings.reasonLabel).append(reason).toString())
    }
}
