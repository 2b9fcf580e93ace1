/*
 * Timer task that passes a new ToolboxSettingsCoroutine, built with itself, to AZ.a on each run.
 */
package com.jetbrains.toolbox

import c.a.AZ
import java.util.TimerTask

class ScopedRefreshTask(private val progressTaskManager: ProgressTaskManager) : TimerTask() {

    override fun run() {
        AZ.a(null, ToolboxSettingsCoroutine(null, this), 1, null)
    }

}
