/*
 * Exits the application from the tray icon by passing the statistics manager, viewed through its
 * StatisticsManager interface, to exitGracefully as a suspending call.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope

internal class TrayIconExitLambda(private val statisticsManager: StatisticsManagerImpl) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    exitGracefully(statisticsManager as StatisticsManager)
  }
}
