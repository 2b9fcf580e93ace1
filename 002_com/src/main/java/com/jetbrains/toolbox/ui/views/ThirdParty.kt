/*
 * Renders the third-party software screen as a lazily built list of the libraries in the view
 * model's state. Each item forwards its repository and license requests back to the view model.
 * ThirdParty wraps the list in a titled View that does not scroll, so the list's own LazyColumn
 * and scrollbar do the scrolling. LocalGatewayIntegration is read in two places: ThirdParty uses
 * it for the View's content padding, and GatewayAwareThirdPartySoftwareList uses it to choose
 * between an Island-wrapped list with tighter paddings and the default list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.VerticalScrollable
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesUiState
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun ThirdParty(thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel) {
    View(
        viewTitle = ViewTitle(trl("Third-Party Software")),
        contentPaddings = if (LocalGatewayIntegration.current) PaddingValues(unit(1)) else PaddingValues(unit(0)),
        scrollable = false
    ) {
        GatewayAwareThirdPartySoftwareList(thirdPartyLibrariesViewModel)
    }
}

@Composable
fun ThirdPartySoftwareItem(
    library: ThirdPartyLibrary,
    contentPadding: PaddingValues = PaddingValues(APP_HORIZONTAL_PADDING, unit(1)),
    onOpenRepositoryRequest: () -> Unit,
    onOpenLicenseRequest: () -> Unit
) {
    VerticalZebra(
        gap = unit(1),
        modifier = Modifier.padding(contentPadding)
    ) {
        HorizontalZebra(gap = unit(1)) {
            repositoryLink(library, onOpenRepositoryRequest)
        }

        // Only the license part gets body2 as its default text style; the repository link keeps
        // the inherited style.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            licenseContent(library, onOpenLicenseRequest)
        }
    }
}

@Composable
fun ThirdPartySoftwareList(
    thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel,
    scrollableColumnPaddings: PaddingValues = PaddingValues(unit(0), DEFAULT_BLINKER_SIZE),
    itemContentPadding: PaddingValues = PaddingValues(APP_HORIZONTAL_PADDING, unit(1))
) {
    val uiState: ThirdPartyLibrariesUiState = thirdPartyLibrariesViewModel.state

    // One remembered state feeds both the scrollbar adapter and the LazyColumn, so both follow the
    // same scroll position.
    val listState = rememberLazyListState()
    VerticalScrollable(
        adapter = rememberScrollbarAdapter(listState),
        modifier = Modifier.fillMaxSize(),
        paddingValues = scrollableColumnPaddings
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = scrollableColumnPaddings
        ) {
            // The index is unused. Each item's callbacks capture that item's library, so a click
            // opens that library's own repository or license.
            itemsIndexed(uiState.thirdPartyLibraries) { _, library ->
                ThirdPartySoftwareItem(
                    library,
                    itemContentPadding,
                    onOpenRepositoryRequest = { thirdPartyLibrariesViewModel.openRepository(library) },
                    onOpenLicenseRequest = { thirdPartyLibrariesViewModel.openLicense(library) }
                )
            }
        }
    }
}

@Composable
fun GatewayAwareThirdPartySoftwareList(thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel) {
    if (LocalGatewayIntegration.current) {
        // The Island adds no padding, so the list's paddings alone set the spacing: one unit
        // around the column, and two units horizontally by one unit vertically for each item.
        Island(contentPadding = PaddingValues()) {
            ThirdPartySoftwareList(
                thirdPartyLibrariesViewModel,
                scrollableColumnPaddings = PaddingValues(unit(1)),
                itemContentPadding = PaddingValues(unit(2), unit(1))
            )
        }
    } else {
        // The defaults apply here: no horizontal column padding, DEFAULT_BLINKER_SIZE vertically,
        // and items padded by APP_HORIZONTAL_PADDING horizontally and one unit vertically.
        ThirdPartySoftwareList(thirdPartyLibrariesViewModel)
    }
}
