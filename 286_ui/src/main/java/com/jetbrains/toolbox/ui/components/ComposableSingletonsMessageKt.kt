/*
 * Keeps four shared composable lambdas, each drawing a single message icon: an update icon, then
 * the info, warning and error icons. Each is built once, when the object is first accessed, and
 * reused by every caller.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.notifications.MessageIcon
import com.jetbrains.toolbox.ui.notifications.DefaultInfoMessageAccent

// Shared composable lambda instances used by Message.kt.
internal object `ComposableSingletons$MessageKt` {
  /**
   * The cast exposes each instance as a plain function of a Composer and an Int, which is why the
   * unchecked-cast warning is suppressed.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `_lambda$_2054025139` = composableLambdaInstance(
    key = -2054025139,
    tracked = false,
    block =
      @Composable {
        // This one calls MessageIcon directly, unlike the other three, and pairs the update image
        // key with the default info accent read from its composition local.
        MessageIcon(GenericImageKeys.update, DefaultInfoMessageAccent.current)
      }
  ) as (Composer, Int) -> Unit

  @Suppress("UNCHECKED_CAST")
  internal val `lambda$411292609` = composableLambdaInstance(
    key = 411292609,
    tracked = false,
    block =
      @Composable {
        InfoMessageIcon()
      }
  ) as (Composer, Int) -> Unit

  @Suppress("UNCHECKED_CAST")
  internal val `lambda$703101303` = composableLambdaInstance(
    key = 703101303,
    tracked = false,
    block =
      @Composable {
        WarningMessageIcon()
      }
  ) as (Composer, Int) -> Unit

  @Suppress("UNCHECKED_CAST")
  internal val `_lambda$_1838084597` = composableLambdaInstance(
    key = -1838084597,
    tracked = false,
    block =
      @Composable {
        ErrorMessageIcon()
      }
  ) as (Composer, Int) -> Unit
}
