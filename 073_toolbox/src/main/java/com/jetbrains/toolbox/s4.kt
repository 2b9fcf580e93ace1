/*
 * Suspending helper that adds steps to a progress controller.
 */
package com.jetbrains.toolbox

import c.a.Bv
import d.Ih
import d.Ja
import e.M5
import e.M7
import e.M8
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun Bv.scheduledDelayLambda(
    owner: HttpDownloader,
    delayRef: Ref.LongRef,
    callbackA: M7,
    callbackB: M8,
    callbackC: M5,
    target: Ja,
    file: File,
    client: ProgressController,
    handler: Ih
) {
    // The step count is the long currently held in delayRef, read when this call runs.
    client.addSteps(delayRef.element)
}
