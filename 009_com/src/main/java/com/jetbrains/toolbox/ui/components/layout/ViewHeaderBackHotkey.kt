/*
 * Wraps the header back link in a box bound to the NavigateBack hotkey, labelled with the same
 * localized back label, so pressing the hotkey also goes back.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.BoxWithHotkey

@Composable
internal fun ViewHeaderBackHotkey(navigator: Navigator, i18n: I18n) {
    BoxWithHotkey(
        NavigateBack,
        navigator.backLabel.localize(i18n),
        {
            // Passes HOTKEY as the UI generator, unlike the link's own click, which calls back()
            // without one.
            navigator.back(uiGenerator = FusEnums.UIGenerator.HOTKEY)
        }
    ) {
        ViewHeaderBackLink(navigator, i18n)
    }
}
