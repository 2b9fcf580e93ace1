package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds the shared composable lambda instances used by the shell script name field.
 */
internal object `ComposableSingletons$ShellScriptNameFieldKt` {
  /**
   * Kept once in an object, so every use shares this one lambda instance.
   */
  internal val `lambda$617614740`: @Composable RowScope.() -> Unit = {
    ShellScriptsDisabledLabel()
  }
}
