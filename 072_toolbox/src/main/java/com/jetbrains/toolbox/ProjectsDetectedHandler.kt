package com.jetbrains.toolbox

/**
 * Handle events emitted when projects were detected.
 *
 */
internal class ProjectsDetectedHandler(private val scheduler: UpdateScheduler) : (Unit) -> Unit {

  override fun invoke(p1: Unit) = onProjectsDetected(p1)

  fun onProjectsDetected(dummy: Unit) {
    scheduler.dispatchCheck(FeedEvent.PROJECTS_DETECTED)
  }
}
