/*
 * Base for project-list sources: subclasses supply refresh and onChange, publish Change events
 * through listeners, and replace the list atomically through projectsRef, which projects reads.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ProjectListProvider {

  abstract fun onChange(bundle: EntryBundle)
  abstract fun refresh()
  val changes: ReadOnlyQueue<Change> get() = listeners.flow
  protected val listeners = Queue<Change>()
  protected val projectsRef = AtomicReference<List<ProjectInfo>>(emptyList())
  val projects: List<ProjectInfo> get() = projectsRef.get()
}
