/*
 * Holds four parameterless composable lambdas for message icons, each created once in this object
 * and reused by every caller: the cwm vector icon, a Loader, a warning icon and an error icon.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.platform.images.assets.vector.cwm
import org.jetbrains.crystal.Loader

internal object `ComposableSingletons$MessageKt` {
  /**
   * Passes Color.Unspecified as the colour argument instead of a concrete colour.
   */
  internal val `lambda-1`: @Composable () -> Unit = { MessageIcon(cwm, Color.Unspecified) }

  internal val `lambda-2`: @Composable () -> Unit = { Loader() }

  internal val `lambda-3`: @Composable () -> Unit = { WarningMessageIcon() }

  internal val `lambda-4`: @Composable () -> Unit = { ErrorMessageIcon() }
}
