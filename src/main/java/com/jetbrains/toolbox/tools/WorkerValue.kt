/*
 * Bundles a coroutine Job with a MutableSharedFlow of T values.
 */
package com.jetbrains.toolbox.tools

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

internal class WorkerValue<T>(
    val job: Job,
    val stateFlow: MutableSharedFlow<T>,
)
