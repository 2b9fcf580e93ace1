package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan

/**
 * Offers the tool locations that the environment descriptor lists, each scanned as many levels deep
 * as it says. Read on each call, so a changed descriptor applies to the next scan.
 */
class EnvironmentToolPathProvider(
  private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
) : LocalToolPathProvider {
  override val pathsToScan: List<PathToScan>
    get() = environmentDescriptorProvider.descriptor.value.tools.location.map { PathToScan(it.path, it.levels) }
}
