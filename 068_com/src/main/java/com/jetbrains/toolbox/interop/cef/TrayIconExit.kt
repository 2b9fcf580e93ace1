/*
 * Exits the application from the tray icon by handing the statistics manager and a fixed message
 * to the suspending exitGracefully call.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.exitGracefully

internal object TrayIconExit {

    suspend fun exitFromTrayIcon(statisticsManager: StatisticsManagerImpl) {
        exitGracefully(statisticsManager, messages[0])
    }

    private val messages: Array<String> = arrayOf("W\uD9AD\uDE4DÓîá\uf9b5\uf32c\uD96E\uDC38»üÈÄâ\uE86F\uA60D\uE12A\uE774Úï•.Ó®è\uDB50\uDFCF\uDAFA\uD932\uDC69Õ≠µ\u0601·ó°")
}
