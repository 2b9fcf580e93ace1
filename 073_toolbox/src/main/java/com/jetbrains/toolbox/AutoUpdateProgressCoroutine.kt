/*
 * Loads an item model through the scheduler's loader and, if one comes back, applies it under the
 * scheduler's lock by running a ModelUpdateCoroutine with runBlocking, so the lock stays held
 * until it ends; a null model changes nothing.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

internal class AutoUpdateProgressCoroutine(
    private val scheduler: UpdateScheduler,
) : suspend (ProgressReporter) -> Unit {

    override suspend fun invoke(progress: ProgressReporter) {
        val modelRef = Ref.ObjectRef<ItemModel>()
        val model = scheduler.modelLoader.loadModel()
        if (model != null) {
            modelRef.element = model
            scheduler.lock.withLock {
                // The timer task is dropped before the loaded model is applied.
                scheduler.pendingTask = null
                runBlocking(ModelUpdateCoroutine(null, this, modelRef, progress))
            }
        }
    }
}
