package com.jetbrains.toolbox

import java.util.TimerTask

class SyncSchedulerTask constructor(private val checker: UpdateChecker) : TimerTask() {
    override fun run() = checker.triggerCheck()
}
