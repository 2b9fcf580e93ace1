/*
 * Places the proxy credential inputs in a form Field labelled with a section header, passing the
 * same i18n, settings, manager and password state on to ProxyAuthFields. The class is itself a
 * composable AnimatedVisibilityScope extension, so it can be used directly as the content of an
 * animated visibility block.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings

import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings

import org.xnap.commons.i18n.I18n

/**
 * Content for the proxy section: a field with a label and the proxy
 * authentication inputs, with doubled top padding.
 */
@Suppress("LocalVariableName")
internal class ProxySectionContent(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager,
    private val savedPassword: MutableState<String>,
) : @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Start and end are resolved with LayoutDirection.Ltr and then passed back as start and
        // end, so the default paddings' left-to-right values are reused as direction-relative
        // insets.
        val paddings = defaultFieldPaddings
        val start = paddings.calculateStartPadding(LayoutDirection.Ltr)
        val top = paddings.calculateTopPadding()
        val end = paddings.calculateEndPadding(LayoutDirection.Ltr)
        val bottom = paddings.calculateBottomPadding()

        // Only the top inset differs from the defaults: a default top of 8.dp becomes 16.dp, while
        // start, end and bottom stay as given.
        Field(
            contentPadding = PaddingValues(start, top * 2, end, bottom),
            label = ProxySectionHeader(i18n),
            rowContent = ProxyAuthFields(i18n, settings, settingsManager, savedPassword)
        )
    }
}
