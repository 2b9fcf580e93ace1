package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/** Gives the view manager of a dev environment, or null when no environment has that id. */
interface EnvironmentViewManagerFactory {
  fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager?
}
