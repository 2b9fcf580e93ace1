package compose.views.settings.components

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.Theme

/**
 * Lambda to update the theme in [SelfSettings].
 * @property selectedTheme The new theme the user selected.
 */
internal class ThemeSettingUpdate(
    private val selectedTheme: Theme,
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.ui.theme = selectedTheme
    }
}
