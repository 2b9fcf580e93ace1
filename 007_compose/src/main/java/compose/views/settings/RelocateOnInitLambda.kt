/*
 * Wraps a modifier so the element is scrolled into view after its first layout; the requester,
 * flag and coroutine scope are remembered so that recomposition does not repeat this.
 */
package compose.views.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.node.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.navigation.Screen

internal object RelocateOnInitLambda {
  @Composable
  operator fun invoke(modifier: Modifier): Modifier {
    settingsMarker()
    val bringIntoViewRequester: BringIntoViewRequester = remember { BringIntoViewRequester() }
    // An empty Ref holds null, which the callback below reads as not yet shown; it becomes true
    // only after bringIntoView returns.
    val isInitialized: Ref<Boolean> = remember { Ref() }
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    // Brings the element into view only once, on its first positioning
    val content: Modifier = modifier.onGloballyPositioned {
      if (isInitialized.value == null) {
        coroutineScope.launch {
          bringIntoViewRequester.bringIntoView()
          isInitialized.value = true
        }
      }
    }.bringIntoViewRequester(bringIntoViewRequester)
    if (Screen.screenMarker() == null) {
      updateSettingsMarker("")
    }
    return content
  }
}
