/*
 * Runs each detector in list order and merges all results into one set, dropping equal instances.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudioInstance

class CompositeVisualStudioDetector(private val detectors: List<VisualStudioDetector>) : VisualStudioDetector {
    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        return detectors.flatMap { it.detectVisualStudioInstances() }.toSet()
    }
}
