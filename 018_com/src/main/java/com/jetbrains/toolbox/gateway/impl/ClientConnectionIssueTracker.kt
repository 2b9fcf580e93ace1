/*
 * Merges issues reported by a plugin and problems raised by Toolbox into one stream of localized
 * problem reports for the client, and runs the fix the client later picks. A fatal Toolbox report
 * wins; otherwise the plugin issue is shown, and the Toolbox report only when the plugin has none.
 * Each report with fixes gets an id whose parity picks one of two slots holding its fix actions.
 * invokeFix runs an action only if the request's uid still matches that slot.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

internal class ClientConnectionIssueTracker(
  private val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
  private val i18n: I18nManager,
  private val scope: CoroutineScope
) {
  private val issueFromPlugin = MutableStateFlow<EnvironmentIssue?>(null)
  private val issueFromTbx = MutableStateFlow<ToolboxToClientMessage.ProblemReport?>(null)

  /**
   * Recomputes whenever either source or the i18n state changes, so labels are re-localized on a
   * language switch. Eager sharing with replay 3 starts collection before any subscriber arrives.
   */
  val issueFlow: Flow<ToolboxToClientMessage.ProblemReport?> = combineStates(issueFromPlugin, issueFromTbx, i18n.state) { p, t, i ->
    //fatal issue from Toolbox has precedence
    if (t?.isFatal == true) {
      return@combineStates t
    }

    return@combineStates asProblemReport(p, i) ?: t
  }.shareIn(scope, SharingStarted.Eagerly, 3)

  /**
   * Slot 1 holds plugin fixes and slot 0 holds Toolbox fixes, matching the idBias each path
   * passes.
   */
  private val fixReferences: Array<FixReferenceHolder?> = arrayOfNulls(2) //two slots used alternately to ensure new fixes don't override the older ones one after the other, risking mis-targeting the execution

  private data class FixReferenceHolder(val uid: Long, val actions: List<() -> Unit>)

  private val lastFixId = AtomicLong()

  /**
   * Suspends until the plugin flow ends, keeping only the latest issue.
   */
  suspend fun collectPluginIssues(flow: Flow<EnvironmentIssue>) {
    try {
      flow.collect {
        Logger.debug { "Plugin reported $it on $targetEnvironment" }
        issueFromPlugin.value = it
      }
    } finally {
      Logger.debug { "Plugin issue flow ended/cancelled on $targetEnvironment" }
      // Clears the issue on completion or cancellation, so a stale plugin issue does not outlive
      // its flow.
      issueFromPlugin.value = null
    }
  }

  private fun sendProblem(problemReport: ToolboxToClientMessage.ProblemReport) {
    issueFromTbx.value = problemReport
  }

  /**
   * Runs on every recompute, so a plugin issue with fixes gets a fresh id each time and replaces
   * earlier fixes in slot 1.
   */
  private fun asProblemReport(environmentIssue: EnvironmentIssue?, i18n: I18n): ToolboxToClientMessage.ProblemReport? {
    if (environmentIssue == null) {
      return null
    }
    return reportProblemWithFixes(
      environmentIssue.description.localize(i18n),
      1,
      environmentIssue.isFatal,
      environmentIssue.isTransient,
      environmentIssue.fixes.map { fix: RunnableActionDescription ->
        Pair(
          fix.label.localize(i18n),
          { fix.invoke() }
        )
      })
  }

  private fun reportProblemWithFixes(message: String,
                                     idBias: Int,
                                     isFatal: Boolean,
                                     canSolveItself: Boolean,
                                     actions: List<Pair<String, () -> Unit>>): ToolboxToClientMessage.ProblemReport {
    // For example, with lastFixId at 4 and idBias 1: 5 * 2 + 1 = 11, an odd id that maps back to
    // slot 1. Without actions the id is 0 and the slot is overwritten with an empty list.
    val id = if (actions.isNotEmpty()) {
      lastFixId.incrementAndGet() * 2 + idBias
    }
    else {
      0L
    }
    fixReferences[idBias] = FixReferenceHolder(id, actions.map { it.second })
    return ToolboxToClientMessage.ProblemReport(id, message, canSolveItself, isFatal, actions.map { it.first })
  }

  fun invokeFix(request: ClientToToolboxMessage.ProblemFixExecute) {
    val currentFixes = fixReferences[(request.uid % 2).toInt()]
    val targetFix = currentFixes?.actions?.getOrNull(request.action)
    // A request is stale when its slot is empty, a newer report replaced it, or the action index
    // is out of range.
    if (currentFixes == null || request.uid != currentFixes.uid || targetFix == null) {
      Logger.info("Client for $targetEnvironment requested execution of a stale fix $request with current fixes $currentFixes")
    }
    else {
      targetFix()
    }
  }

  fun reportProblemWithFixes(message: String, actions: List<Pair<String, () -> Unit>>) {
    sendProblem(reportProblemWithFixes(message, 0, false, false, actions))
  }

  fun reportProgressProblem(message: String) {
    // Marked as able to solve itself, with id 0 and no fixes to invoke.
    sendProblem(ToolboxToClientMessage.ProblemReport(0, message, true, false, emptyList()))
  }

  fun reportNonFatalProblem(message: String) {
    sendProblem(ToolboxToClientMessage.ProblemReport(0, message, false, false, emptyList()))
  }

  fun clearToolboxIssue() {
    issueFromTbx.value = null
  }

}
