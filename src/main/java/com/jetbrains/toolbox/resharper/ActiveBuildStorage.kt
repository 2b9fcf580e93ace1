/*
 * Suspending storage of one active build number per extension; reading it may yield null.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber

interface ActiveBuildStorage<E> {
  suspend fun getActiveBuild(extension: E): BuildNumber?
  suspend fun setActiveBuild(extension: E, buildNumber: BuildNumber)
}
