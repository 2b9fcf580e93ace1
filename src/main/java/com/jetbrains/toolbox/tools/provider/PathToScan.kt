package com.jetbrains.toolbox.tools.provider

import okio.Path

/**
 * Describes a path where the plugin should look for tool installations that were set up
 * outside of the Toolbox App, for example, by downloading and extracting an archive with
 * the tool.
 */
public interface PathToScan {
  /**
   * Path to look for installations.
   */
  public val path: Path

  /**
   * Number of levels from the provided path to look for installations.
   */
  public val levels: Int

  public companion object {
    /**
     * Lets callers write PathToScan(path, levels) like a constructor; levels is passed on
     * unchecked, even if negative.
     */
    public operator fun invoke(path: Path, levels: Int): PathToScan = DefaultPathToScan(path, levels)
  }
}
