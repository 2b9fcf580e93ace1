/*
 * Localizes a tab's title by using its name as the key for the current LocalI18n value.
 */
@file:JvmName("TabKt")

package navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.i18n
import org.xnap.commons.i18n.I18n

/**
 * Get localized title
 */
@Composable
fun Tab.getTitle(): String {
    // Throws ClassCastException if the provided value is not an I18n.
    return (LocalI18n.current as I18n)
        .tr(name)
}

/**
 * Registers strings for gettext extraction.
 */
private fun __for_gettext() {
    i18n.tr("")
    i18n.tr("")
}
