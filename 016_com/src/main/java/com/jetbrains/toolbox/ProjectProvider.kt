/*
 * Holds the current project list in an AtomicReference that starts empty, plus an event bus for
 * change events. Callers read the list and subscribe to updates. Subclasses write through
 * projectsRef and subject and implement publish and refresh.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ProjectProvider {
    private val eventBus = EventBus<ChangeEvent>()
    private val projects = AtomicReference<List<ToolItem>>(listOf())

    fun getProjects(): List<ToolItem> {
        return projects.get()
    }

    fun getUpdates(): Subscribable<ChangeEvent> {
        return eventBus.subscribable
    }

    /**
     * Exposes the same reference that getProjects reads, so a subclass's write is what callers see
     * next.
     */
    protected val projectsRef: AtomicReference<List<ToolItem>>
        get() = projects

    protected val subject: EventBus<ChangeEvent>
        get() = eventBus

    abstract fun publish(entries: EntryCollection)

    abstract fun refresh()
}
