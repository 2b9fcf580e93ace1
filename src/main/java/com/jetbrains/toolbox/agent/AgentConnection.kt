/*
 * Connection backed by a coroutine Job, and active for as long as that Job is active.
 */
package com.jetbrains.toolbox.agent

import kotlinx.coroutines.Job

interface AgentConnection {
    val job: Job
    val isActive: Boolean
        get() = job.isActive

    suspend fun drop()
}
