/*
 * Interface exposing a read-only ProjectSettings2 snapshot property to implementers' callers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2

interface SnapshotProvider2 {
  val snapshot: ProjectSettings2
}
