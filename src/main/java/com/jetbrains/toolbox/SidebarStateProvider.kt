package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.SidebarState

/** The main sidebar's mode as usage statistics report it; width only in the full mode. */
data class SidebarStateInfo(val state: SidebarState, val width: Int?)

interface SidebarStateProvider {
  fun getMainSidebarState(): SidebarStateInfo
}
