package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationDiskUsage
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Callback that marks the removing state, clears the download cache and then resets the state.
 */
@OptIn(DelicateCoroutinesApi::class)
internal class ToolsSectionClearCacheAction(
  private val diskSize: ApplicationDiskUsage,
  private val removingState: MutableState<Boolean>
) : () -> Unit {

  override fun invoke() {
    GlobalScope.launch {
      removingState.value = true
      diskSize.clearDownloadCache()
      removingState.value = false
    }
  }
}
