/*
 * Base for project providers: subclasses swap the whole list atomically and announce changes
 * through a signal that readers see read-only.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ProjectSource {
    val observable: ReadableSignal<EventType>
        get() = changes.readOnly

    val projects: List<ProjectInfo>
        get() = projectsRef.get()

    protected val changes = Signal<EventType>()
    protected val projectsRef = AtomicReference<List<ProjectInfo>>(listOf())

    abstract fun refresh()

    abstract fun onChange(payload: ResultPayload)
}
