/*
 * Flips online tool visibility. An enforced in-memory value wins when it is set; otherwise the
 * persisted storage flag is flipped.
 */
package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnlineToolsToggle(
    private val scope: CoroutineScope,
    private val enforcedOnlineToolsVisibility: MutableState<Boolean?>,
    private val storageManager: StorageManager
) : () -> Unit {

    override fun invoke() {
        // Without an enforced visibility the stored preference is toggled instead
        if (enforcedOnlineToolsVisibility.value == null) {
            scope.launch {
                // update applies the copy against the current value inside the launched coroutine,
                // so the stored flag may change after invoke returns.
                storageManager.storage.update { storage ->
                    storage.copy(displayOnlineTools = !storage.displayOnlineTools)
                }
            }
        } else {
            // In this branch only the enforced value changes, so true becomes false, and storage
            // stays untouched.
            enforcedOnlineToolsVisibility.value = !enforcedOnlineToolsVisibility.value!!
        }
    }
}
