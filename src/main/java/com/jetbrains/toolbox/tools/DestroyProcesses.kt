package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.future.await
import kotlin.jvm.optionals.getOrNull

/**
 * Signals every still existing process to terminate and waits until all of them have exited.
 */
suspend fun CoroutineScope.destroyProcesses(
    pids: List<Pid>,
    forced: Boolean,
) = pids.mapNotNull { pid ->
    ProcessHandle.of(pid.value).getOrNull()
}.map { proc ->
    if (forced) {
        // Each process is signalled before its wait is started. Pids with no live process were
        // already dropped.
        proc.destroyForcibly()
    } else {
        proc.destroy()
    }

    // awaitAll waits for every exit in parallel and completes only once all of them have exited.
    async {
        proc.onExit().await()
    }
}.awaitAll()
