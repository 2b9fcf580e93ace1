package compose.views.settings.components

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.i18n.UILanguage

/**
 * Lambda to update the language in [SelfSettings].
 * @property selectedLanguage The chosen language to save.
 */
internal class LanguageSettingUpdate(
    private val selectedLanguage: UILanguage,
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.ui.language = selectedLanguage
    }
}
