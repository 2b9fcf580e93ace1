/*
 * Renders the proxy type chooser inside a form Field. On each composition it builds a
 * ProxyTypeRadioContent from the same four constructor values and passes it the Field content's
 * receiver scope. The passed AnimatedVisibilityScope is not used.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ProxyType

import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings

import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

/**
 * Content for the [Field] containing the proxy type radio button group.
 */
internal class ProxyFieldContent(
    private val proxyType: ProxyType,
    private val proxyTypeDescriptions: Map<ProxyType, String>,
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Top, bottom and end padding copy the defaults, and start gets 2.5 extra units. Start and
        // end are resolved for left-to-right only, so the extra indent stays on the left even in
        // right-to-left layouts.
        Field(
            content = { ProxyTypeRadioContent(proxyType, proxyTypeDescriptions, i18n, settingsManager)(this) },
            paddingValues = PaddingValues(
                top = defaultFieldPaddings.calculateTopPadding(),
                bottom = defaultFieldPaddings.calculateBottomPadding(),
                start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr) + 2.5.unit,
                end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            )
        )
    }
}
