/*
 * Base for project sources that keep the current project list in an atomic reference and expose a
 * signal that subclasses can fire with an update reason.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ProjectSource {
    protected val emitProjectsDetected = Signal<ProjectsUpdateReason>()
    /**
     * Starts empty, so projects returns an empty list until a subclass stores one.
     */
    protected val projectsList = AtomicReference<List<Project>>(emptyList<Project>())

    abstract fun setModel(model: ApplicationManagerModel)

    val projectsDetected: Slot<ProjectsUpdateReason>
        get() = emitProjectsDetected.slot

    abstract fun forcedSearch()

    val projects: List<Project>
        get() = projectsList.get()
}
