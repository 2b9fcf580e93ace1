/*
 * When invoked as a suspending callback, logs the refresh, schedules an applications-list refresh
 * with the window-shown reason, then synchronizes VM options. Both services are looked up from the
 * Koin scope on every call.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.scope.Scope
import org.tinylog.kotlin.Logger

internal class WindowShownRefresher(private val scope: Scope) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    Logger.info("Refreshing feed on window open")
    val manager = scope.get<ApplicationManager>()
    manager.scheduleApplicationsListRefresh(reason = ModelUpdateReason.WINDOW_SHOWN)
    scope.get<VmOptionsSynchronizer>().synchronize()
  }
}
