/*
 * Callback that ignores its Unit argument and runs UpdateScheduler2's post-check for the captured
 * scheduler with PROJECTS_DETECTED.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class ProjectsDetectedHandler(private val scheduler: UpdateScheduler2) : Lambda<Unit>(1), Function1<Unit, Unit> {

    override fun invoke(unit: Unit) {
        UpdateScheduler2.invokePostCheck(scheduler, ActionEvent.PROJECTS_DETECTED)
    }
}
