/*
 * Maps the stored main-sidebar state to a SidebarStateInfo. The mode comes from the single
 * MainSidebarStateEntity, or from SidebarMode's default when no entity exists, and each mode maps
 * to the SidebarState of the same name.
 */
package com.jetbrains.toolbox.ui.telemetry

import com.jetbrains.toolbox.fus.FusEnums.SidebarState
import com.jetbrains.toolbox.SidebarStateInfo
import com.jetbrains.toolbox.SidebarStateProvider
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth

class SidebarStateProviderImpl : SidebarStateProvider {

  override fun getMainSidebarState(): SidebarStateInfo {
    val state = MainSidebarStateEntity.singleOrNull()

    // With no entity, state is null, so the default mode is used; if that mode is Full, the width
    // falls back to DefaultSidebarWidth.
    return when (state?.mode ?: SidebarMode.Companion.default) {
      // Hidden and Compact both report a null width, whatever width is stored.
      SidebarMode.Hidden -> {
        SidebarStateInfo(
          state = SidebarState.Hidden,
          width = null,
        )
      }

      SidebarMode.Compact -> {
        SidebarStateInfo(
          state = SidebarState.Compact,
          width = null,
        )
      }

      // Only Full mode reports a width. It is the stored width, or DefaultSidebarWidth when
      // absent, truncated to Int.
      SidebarMode.Full -> {
        SidebarStateInfo(
          state = SidebarState.Full,
          width = state?.width?.value?.toInt() ?: DefaultSidebarWidth.value.toInt(),
        )
      }
    }
  }
}
