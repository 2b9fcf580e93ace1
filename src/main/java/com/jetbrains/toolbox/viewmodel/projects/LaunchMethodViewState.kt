/*
 * Common fields for any launch method shown for a project. Because the interface is sealed, its
 * implementations must live in this module and package.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.platform.image.internal.Image

sealed interface LaunchMethodViewState {
  val launchMethodId: LaunchMethodId
  val name: String
  val icon: Image?
}
