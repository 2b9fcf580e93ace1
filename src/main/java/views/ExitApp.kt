/*
 * Exits the application gracefully, handing over the statistics manager.
 */
package views

import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.exitGracefully

suspend fun exitApp(manager: StatisticsManager) {
    exitGracefully(manager)
}
