/*
 * Events a tool scan emits: start and finish markers, the tools found or changed, and removed
 * install paths.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import okio.Path

sealed interface DetectedToolUpdate {

  object ScanStarted : DetectedToolUpdate
  object ScanFinished : DetectedToolUpdate

  class Changed(val tools: List<DetectedToolInstance>) : DetectedToolUpdate

  class Removed(val paths: List<Path>) : DetectedToolUpdate
}
