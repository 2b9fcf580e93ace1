package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * The directories that uninstalled IDEs left behind, as the leftover-directories screen shows and
 * cleans them.
 */
interface LeftoverIDEDirectoriesViewModel {
  /**
   * Null until the directories are first known.
   */
  val state: StateFlow<LeftoverIDEDirectoriesViewState?>

  fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: FusEnums.UIGenerator)

  fun cleanAllLeftoverDirectories(eventGenerator: FusEnums.UIGenerator)

  fun openInFileManager(path: Path)
}
