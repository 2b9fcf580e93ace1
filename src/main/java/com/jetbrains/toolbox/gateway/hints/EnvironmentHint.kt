package com.jetbrains.toolbox.gateway.hints

import com.jetbrains.toolbox.gateway.ProjectStub

/**
 * Ties user-facing text and project stubs to one environment by environmentId; what accept and
 * reject do is left to each implementation.
 */
interface EnvironmentHint {
    /**
     * A unique identifier for this hint.
     */
    val id: String

    /**
     * A user-facing name for this hint (e.g., a project name).
     */
    val name: String

    /**
     * A user-facing description for this hint (e.g., a project description).
     */
    val description: String

    /**
     * The ID of the environment that this hint applies to.
     */
    val environmentId: String

    /**
     * A user-facing string indicating the source of this hint (e.g., an IDE name).
     */
    val source: String

    /**
     * The projects related to this hint.
     */
    val projectStubs: List<ProjectStub>

    /**
     * Accepts this hint.
     */
    fun accept()

    /**
     * Rejects this hint.
     */
    fun reject()
}
