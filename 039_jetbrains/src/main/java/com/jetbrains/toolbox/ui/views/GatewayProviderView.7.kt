/*
 * Composable helpers that draw the list part of a provider view: a lazy list body, an icon for the
 * empty-list case, a per-environment icon with connection status, and plain or tagged text for
 * environment rows. The list body works out one highlight shape from the current indication. It
 * then hands that shape, the project and tool getters, the highlight controller, the navigator,
 * the view model and the state to environmentsListItems, which fills the list. The tagged-text
 * helper turns the scope's three breakable strings into one markup string.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.NoEnvironmentsContent
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Image as CrystalImage
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.geometry.unit

@Composable
private fun environmentsListBody(
    lazyListState: LazyListState,
    environmentList: List<*>,
    highlightedEnvironment: HighlightedEnvironment?,
    projectsViewModelGetter: (String) -> List<Any>,
    toolListViewModelGetter: (String) -> List<Any>,
    highlightController: HighlightController,
    navigator: Navigator,
    viewModel: DevEnvironmentProviderViewModel,
    stateDelegate: State<ProviderViewState>,
    i18n: I18n
) {
    // Highlight corners follow the indication's corner radius when one is available.
    val factory = LocalIndication.current as? DefaultIndicationFactory
    // The safe cast gives null when the current indication is not a DefaultIndicationFactory, so
    // the corner radius falls back to 1.unit.
    val highlightShape = RoundedCornerShape(factory?.cornerRadius ?: 1.unit)
    LazyColumn(
        state = lazyListState,
        verticalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        // Passing the LazyColumn scope as the last argument makes every item land in this column.
        // All items share the same highlight shape.
        environmentsListItems(
            environmentList,
            highlightedEnvironment,
            highlightShape,
            projectsViewModelGetter,
            toolListViewModelGetter,
            highlightController,
            navigator,
            viewModel,
            stateDelegate,
            i18n,
            this
        )
    }
}

/**
 * Reading State.value during composition makes the caller recompose whenever the provider view
 * state changes.
 */
private fun environmentsListState(stateDelegate: State<ProviderViewState>): ProviderViewState = stateDelegate.value

@Composable
private fun noEnvironmentsIcon(icon: NoEnvironmentsContent.Icon) {
    CrystalImage(
        image = icon.icon,
        modifier = Modifier.size(icon.size.width.dp, icon.size.height.dp)
    )
}

@Composable
private fun environmentItemIcon(image: Image, environmentStatus: ConnectionStatus) {
    // The icon is a fixed 2-unit size, and the inner and outer offsets are passed through
    // unchanged.
    EnvironmentIcon(
        image,
        environmentStatus,
        modifier = Modifier.size(2.unit),
        innerOffset = 0.75.unit,
        outerOffset = 0.25.unit
    )
}

@Composable
private fun BreakableStringProviderScope.environmentItemText(
    itemModifier: Modifier, text: String
) {
    Text(text, itemModifier)
}

@Composable
private fun BreakableStringProviderScope.environmentItemTaggedText(
    itemModifier: Modifier
) {
    // Destructuring takes the first three components of breakableStrings in order: name, divider,
    // then secondary information.
    val (breakableEnvironmentName, divider, breakableSecondaryInformation) = breakableStrings
    // Escape tag brackets in the name so they are shown literally.
    val moreEnvironemntInfoText = (
        breakableEnvironmentName
            .replace("[", "\\[")
            .replace("]", "\\]")
        ) +
        divider +
        "[pre]${breakableSecondaryInformation}[/pre]"

    TaggedText(moreEnvironemntInfoText, itemModifier)
}
