/*
 * Draws a form field whose content crossfades between two views, driven by a local expanded flag.
 * The flag starts false, so the disk-usage view built from diskUsage and diskSize shows first. Its
 * callback flips the flag, which fades that view out and the other view in.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.datamodel.DiskUsage

import org.jetbrains.crystal.animations.FadeInOut
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings

import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

class ToolsSectionFieldContent(
  private val layoutDirection: LayoutDirection,
  private val i18n: I18n,
  private val diskUsage: State<DiskUsage?>,
  private val diskSize: ApplicationDiskUsage
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Start and end padding come from the default field paddings, resolved against
        // layoutDirection so they swap sides in right-to-left layouts; top and bottom are fixed at
        // 0.5 units.
        Field(
            paddingValues = PaddingValues(
                start = getDefaultFieldPaddings().calculateStartPadding(layoutDirection),
                top = 0.5.unit,
                end = getDefaultFieldPaddings().calculateEndPadding(layoutDirection),
                bottom = 0.5.unit
            )
        ) {
            // The flag is held with remember, so it survives recomposition but goes back to false
            // if the field leaves composition.
            var isExpanded by remember { mutableStateOf(false) }

            // The Box stacks both FadeInOut children at the same start-center spot and keeps a
            // minimum height of 3 units.
            Box(modifier = Modifier.heightIn(min = 3.unit), contentAlignment = Alignment.CenterStart) {
                FadeInOut(isExpanded) {
                    ToolsSectionFadeInContent(i18n)
                }

                // The negated flag means only one child is targeted as visible at any time.
                FadeInOut(!isExpanded) {
                    ToolsSectionFadeOutContent(i18n, diskUsage, diskSize) {
                        isExpanded = !isExpanded
                    }
                }
            }
        }
    }
}
