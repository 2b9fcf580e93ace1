package compose.views.settings.components

import com.jetbrains.toolbox.settings.SelfSettings

/**
 * Lambda to update the hotkey in [SelfSettings].
 * @property selectedHotkey The new hotkey combination to save.
 */
internal class HotkeySettingUpdate(
    private val selectedHotkey: String,
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.ui.hotkey = selectedHotkey
    }
}
