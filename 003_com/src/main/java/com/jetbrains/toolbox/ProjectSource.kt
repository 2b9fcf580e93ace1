package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ProjectSource {
    protected val events = ChangeNotifier<ChangeType>()

    /**
     * Returns a snapshot of the current set of projects.
     *
     * @return A snapshot of the current set of projects.
     */
    val projects: List<Descriptor> get() = projectsRef.get()

    /**
     * Handles the given `ProjectState` object.
     *
     * @param state The `ProjectState` object.
     */
    abstract fun subscribe(state: ProjectState)

    /**
     * Holds the current list of projects.
     */
    protected val projectsRef = AtomicReference<List<Descriptor>>(emptyList())

    /**
     * Refreshes the current object.
     */
    abstract fun refresh()

    /**
     * Observes the change events of this source.
     *
     * @return A view of the change notifier events.
     */
    fun observe(): qD<ChangeType> {
        return events.view()
    }
}
