/*
 * Renders one environment hint as a padded zebra-striped block with the hint's item content. When
 * the hint carries project stubs, a separator and the stub list follow it. The class is itself a
 * composable BoxScope lambda, so an instance can be passed wherever box content is expected.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

class EnvironmentHintItemBoxContent(
    private val hint: EnvironmentHintViewState,
    private val i18n: I18n
) : @Composable BoxScope.() -> Unit {

    @Composable
    override fun invoke(boxScope: BoxScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            VerticalZebra(
                modifier = Modifier.padding(
                    start = 1.unit,
                    top = .5.unit,
                    bottom = .5.unit,
                    end = .5.unit
                ),
                indicationWidth = .5.unit
            ) {
                // EnvironmentHintItemContent is built and then invoked at once, because it is
                // itself a composable function object.
                EnvironmentHintItemContent(hint, i18n)()
            }
            // With an empty stub list neither the separator nor the stub view is emitted, so no
            // stray divider is drawn.
            if (hint.projectStubs.isNotEmpty()) {
                ViewSeparator(padding = PaddingValues(horizontal = 0.unit, vertical = .75.unit))
                EnvironmentHintProjectStubs(hint.projectStubs)
            }
        }
    }
}
