/*
 * A suspend function object, invoked with a CoroutineScope receiver, that ignores the scope and
 * calls exitGracefully with the statistics manager it holds.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.exitGracefully
import kotlinx.coroutines.CoroutineScope

internal class ExitGracefullyAction(
    private val statisticsManager: StatisticsManagerImpl
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        exitGracefully(statisticsManager)
    }
}
