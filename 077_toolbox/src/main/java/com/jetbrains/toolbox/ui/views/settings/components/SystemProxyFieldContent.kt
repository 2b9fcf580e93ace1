/*
 * Places the system proxy link inside a Field with adjusted vertical padding, as content for an
 * animated-visibility block. Like the other content classes here, it implements the composable
 * function type itself. This lets an instance stand in for an AnimatedVisibilityScope lambda while
 * it forwards i18n and osIntegration to SystemProxyLinkContent.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.geometry.unit

internal class SystemProxyFieldContent(private val i18n: I18n, private val osIntegration: OSIntegrationManager) : @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Horizontal padding is resolved from DefaultFieldPaddings as left-to-right whatever the
        // real layout direction; only top (2 units) and bottom (1 unit) are overridden.
        Field(contentPadding = PaddingValues(
                      start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                      top = 2.unit,
                      end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                      bottom = 1.unit
              ),
              fieldContent = SystemProxyLinkContent(i18n, osIntegration))
    }
}
