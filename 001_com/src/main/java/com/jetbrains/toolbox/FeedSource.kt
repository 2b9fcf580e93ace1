package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo

public interface FeedSource {

  public val filters: List<PatchInfo>

  /**
   * The current list of items.
   */
  public val items: List<AppDescriptor>


  /**
   * Refreshes the content of the source.
   *
   * @param visibleProgress whether the progress is visible.
   */
  public suspend fun refresh(visibleProgress: Boolean = false): Boolean

  /**
   * The current state of the source.
   */
  public val stateFlow: StateFlow<Unit>
}
