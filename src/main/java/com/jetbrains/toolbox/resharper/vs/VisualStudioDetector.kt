package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudioInstance

/**
 * Finds the Visual Studio installations of this machine, each with its user hives.
 */
interface VisualStudioDetector {
  fun detectVisualStudioInstances(): Set<VisualStudioInstance>
}
