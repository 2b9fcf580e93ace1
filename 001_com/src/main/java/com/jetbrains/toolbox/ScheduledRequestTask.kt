package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LaunchRecord
import java.util.TimerTask

class ScheduledRequestTask constructor(
    private val appConstants: AppConstants,
    private val request: LaunchRecord
) : TimerTask() {
    override fun run() = appConstants.flushPending()
}
