/*
 * Renders the settings row that shows the download cache size and a button to clear it. The size
 * arrives as an already formatted string and is inserted into the translated label. The clear
 * button calls the view model's delete action. It shows a loading state while the tools state
 * reports a deletion in progress.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings as GatewayAwareFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.geometry.unit

@Composable
private fun AnimatedVisibilityScope.DownloadCacheField(
    layoutDirection: LayoutDirection,
    state: SettingsViewState.Tools,
    i18n: I18n,
    model: SettingsViewModel.Tools,
    humanizedDownloadCache: String
) {
	// Start and end come from the composition-local field paddings, resolved for the given layout
	// direction, so that only the half unit above and below is fixed here.
	Field(
		paddings = PaddingValues(
			start = GatewayAwareFieldPaddings.current.calculateStartPadding(layoutDirection),
			top = 0.5.unit,
			end = GatewayAwareFieldPaddings.current.calculateEndPadding(layoutDirection),
			bottom = 0.5.unit
		)
	) { labelModifier ->
		LabelBig(
			modifier = labelModifier,
			label = {
				Text(
					i18n.tr("general.cache.size", v = humanizedDownloadCache)
				)
			},
			labelOn = {
				Text(
					text = i18n.tr("Clear the downloaded archives that are stored locally")
				)
			}
		)
		Button2(
			onClick = model::onDeleteCache,
			text = i18n.tr("Clear"),
			isLoading = state.isDeleteCacheInProgress
		)
	}
}
