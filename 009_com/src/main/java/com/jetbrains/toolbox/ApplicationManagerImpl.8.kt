/*
 * Handles a protocol URI by waiting for local application detection, rejecting calls that arrive
 * too fast, resolving which installed application should take the URI, and starting it with either
 * a known project path or the raw URI. The query keys "checkout.repo" and "project" decide both
 * the launch path and the usage event that gets logged. Failures to resolve or to start are logged
 * and shown to the user as translated error messages. Rate limiting keeps mutable timing state
 * across calls in isDDoSAttack.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

// Handles jetbrains:// URLs: finds and starts the matching application, reports failures,
// and throttles overly frequent calls.
class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val projectManager: ProjectManagerImpl,
    private val notifications: Notifications,
    private val statisticsManager: StatisticsManagerImpl,
    private val i18n: I18n,
) : ApplicationManager, ProtocolHandler {

    // if DDoS is detected, increment the delay and try again
    private var timeToNextActivation = 1.seconds
    /**
     * Calls closer together than this, plus up to 99 ms of random jitter, are rejected outright.
     */
    private val criticalGap = 0.5.seconds
    /**
     * Count of calls landing inside the current window; reset once calls are spaced more than five
     * windows apart.
     */
    private var suspiciousCalls = 0
    /**
     * Starts at construction time, so a first call within about half a second of construction
     * counts as too fast.
     */
    private var lastActivatedAt = Clock.System.now()

    override suspend fun handle(uri: URI) {
        locals.awaitInitialDetection()
        // The check runs after detection completes, so its timing refers to when detection
        // finished, not when the call arrived.
        if (isDDoSAttack()) {
            Logger.warn("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
            return
        }
        Logger.info("Action: Activate URL $uri")
        val query = uri.parseQuery()
        val remoteUrl = query["checkout.repo"]
        val protocol = (remoteUrl ?: "").getProtocol()

        val existingProject = remoteUrl?.let { projectManager.getProjectByVcsInfo(VcsInfo(it)) }
        val project = query["project"]
        // A "project" parameter means navigation, so action is null; otherwise it is "open" when
        // the repo matches a known project and "checkout" when it does not.
        val action = if (project != null) null else if (existingProject != null) "open" else "checkout"
        // On success, host is the resolved application's type, used later as the root prefix in
        // usage events.
        val (host, local) = try {
            // Only the first dot-separated label of the host is used, so "idea.anything" yields
            // "idea".
            val hostPrefix = uri.host.split(".")[0]
            val item = getActivateApplicationByURL(uri, hostPrefix, project ?: existingProject?.name)
            item.localItem.feedItem.applicationType to item
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to select application to activate $uri ${t.message}")
            if (project != null) {
                statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) {
                    rootPrefix(null)
                }
            } else {
                statisticsManager.logger.logVararg(Fus.Counters.Extension.project) {
                    protocol(protocol)
                    rootPrefix(null)
                    hideExistedPath()
                    action(action)
                }
            }
            val message = i18n.tr("Failed to find application for URL {{url}}", "url" to uri.toString())
            notifications.showErrorMessage(message)
            return
        }
        // The path begins with "/", so index 1 is the first segment: "/open/x" gives "open", and
        // an empty path gives "".
        val command = uri.path.split("/").getOrElse(1) { "" }
        // This returns before anything is launched and before any usage event is logged.
        if (command == "open") {
            Logger.info("OPEN command is temporarily disabled for the jetbrains:// protocol")
            return
        }
        try {
            val item = locals.run(local.localItem)
            if (existingProject != null) {
                item.startActivateProject(existingProject.path)
                statisticsManager.logger.logVararg(Fus.Counters.Extension.project) {
                    protocol(protocol)
                    rootPrefix(host)
                    hideExistedPath()
                    action(action)
                }
            } else {
                if (remoteUrl != null && protocol == null) {
                    errorResult("remoteUrl incorrect, please check the link")
                }
                item.startActivateProtocol(uri.toString())
                if (project != null) {
                    statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) {
                        rootPrefix(host)
                    }
                } else {
                    statisticsManager.logger.logVararg(Fus.Counters.Extension.project) {
                        protocol(protocol)
                        rootPrefix(host)
                        hideExistedPath()
                        action(action)
                    }
                }
            }
            Logger.info("Application started: $uri")
            // Returning here means the statistics block below only runs when starting the
            // application threw.
            return
        } catch (t: Throwable) {
            Logger.warn("Application failed to start: $uri Error: ${t.message}")
            // if we failed to launch the app - notify the user
            val message = i18n.tr(
                "Cannot start {{appName}}",
                "appName" to local.localItem.feedItem.presentableFullNameAndVersion
            )
            notifications.showErrorMessage(message)
        }

        if (project != null) {
            statisticsManager.logger.logVararg(Fus.Counters.Extension.navigate) {
                rootPrefix(host)
            }
        } else {
            statisticsManager.logger.logVararg(Fus.Counters.Extension.project) {
                protocol(protocol)
                rootPrefix(host)
                hideExistedPath()
                action(action)
            }
        }
    }

    private fun isDDoSAttack(): Boolean {
        val currentTime = Clock.System.now()
        // Compares against the previous call's time, which is updated even for rejected calls, so
        // a steady burst keeps being rejected.
        val isDDoSCritical = (lastActivatedAt + criticalGap + Random.nextInt(100).milliseconds) > currentTime
        val isDDoSSuspicious = (lastActivatedAt + timeToNextActivation) > currentTime
        if (isDDoSSuspicious) suspiciousCalls++
        else if ((lastActivatedAt + timeToNextActivation * 5) < currentTime) suspiciousCalls = 0
        // Example: with a 5 s window, four calls 2 s apart are each suspicious but not critical,
        // so the fourth pushes suspiciousCalls to 4 and is flagged.
        val isDDoS = isDDoSCritical || (isDDoSSuspicious && suspiciousCalls > 3)
        lastActivatedAt = currentTime
        // When flagged, the window doubles and is raised to at least two hours plus up to 999 ms.
        // Otherwise it resets to 1 s plus up to 7999 ms.
        timeToNextActivation = if (isDDoS) {
            (timeToNextActivation * 2).coerceAtLeast(2.hours) + Random.nextInt(1000).milliseconds
        } else {
            criticalGap * 2 + Random.nextInt(8000).milliseconds
        }
        return isDDoS
    }


}
