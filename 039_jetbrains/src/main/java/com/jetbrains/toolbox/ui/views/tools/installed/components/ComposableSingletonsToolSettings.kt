package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.settings.components.LockedSettingText

/**
 * Holds the shared composable lambda instances used by the tool settings.
 */
internal object `ComposableSingletons$ToolSettingsKt` {
  /**
   * One shared lambda instance that shows the locked-setting text wherever it is passed.
   */
  internal val `lambda$1134972732`: @Composable () -> Unit = {
    LockedSettingText()
  }
}
