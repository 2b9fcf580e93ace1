/*
 * Draws one environment hint inside a column as a row, with the description below it. The row
 * holds an optional icon, the hint name, and two buttons, accept and reject, each with a
 * translated tooltip. The reject button calls the hint's onReject. Content is an extension on
 * ColumnScope, so it can only be called from a column scope, where the row and description stack
 * vertically.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

internal class EnvironmentHintColumnContent(
    private val hint: EnvironmentHintViewState,
    private val i18n: I18n,
) {

    @Composable
    fun ColumnScope.Content() {
        // The minimum height keeps the row at least 3.unit tall even when the name and buttons
        // are shorter.
        Row(
            modifier = Modifier.heightIn(min = 3.unit), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top
        ) {
            // When hint.icon is null, both the icon and its trailing spacer are left out.
            hint.icon?.let {
                alignedByBaseline {
                    EnvironmentHintIconContent(icon = it)
                }

                Spacer(modifier = Modifier.width(0.75.unit))
            }

            breakableStringProvider(hint.name) { EnvironmentHintNameContent(text = it) }

            // The icon and the button group both use alignedByBaseline.
            alignedByBaseline {
                HorizontalZebra(spaceBetween = 1.unit) {
                    TooltipArea(text = i18n.tr("Accept import")) {
                        EnvironmentHintAcceptContent(i18n = i18n, hint = hint)
                    }
                    TooltipArea(text = i18n.tr("Reject import")) {
                        // remember(hint) keeps the same click lambda across recompositions until
                        // the hint changes.
                        IconButton(icon = GenericImageKeys.Close, onClick = remember(hint) { { hint.onReject() } })
                    }
                }
            }
        }

        // The description is outside the Row, so the column puts it below the row.
        EnvironmentHintDescription(hint = hint)
    }
}
