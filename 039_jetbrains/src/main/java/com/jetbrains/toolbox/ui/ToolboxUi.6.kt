/*
 * Holds UI dependencies, including a suspending two-string save callback, plus a mutable
 * navigation bar state flow.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.EnvironmentViewManager
import kotlinx.coroutines.flow.MutableStateFlow

class ToolboxUi(
    private val myContext: RuntimeModuleContext,
    private val environmentViewManager: EnvironmentViewManager,
    private val applicationInfo: ApplicationInfo,
    private val saveString: suspend (String, String) -> Unit,
) {
    /**
     * Must be assigned before any read, since reading a lateinit property before assignment
     * throws.
     */
    private lateinit var currentNavBarState: MutableStateFlow<NavigationBarState>
}
