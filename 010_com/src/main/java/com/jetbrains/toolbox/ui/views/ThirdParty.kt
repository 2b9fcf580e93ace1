/*
 * Shows the view model's third-party libraries as a scrollable list under a titled header. Each
 * entry has a row with the name and version and a row with the license. Each text becomes a link
 * when its URL is non-empty, and clicks go to the view model's openUrl. One lazy list state is
 * shared by the LazyColumn and the scrollbar adapter, so the scrollbar follows the list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.layout.views.ViewHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.VerticalScrollable
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE

@Composable
fun ThirdParty(thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel) {
    // The state is read once per composition and then used for both the item list and the
    // last-index checks below.
    val uiState = thirdPartyLibrariesViewModel.state
    // The state is remembered so the scroll position survives recomposition, and the same instance
    // must reach both the scrollbar and the list.
    val scrollState = rememberLazyListState()

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewHeader(ViewTitle(trl("Third-Party Software List")))
        VerticalScrollable(
            scrollbarAdapter = rememberScrollbarAdapter2(scrollState),
            modifier = Modifier.fillMaxSize(),
            content = {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = scrollState) {
                    // The first item gets DEFAULT_BLINKER_SIZE of top padding and the last gets it
                    // at the bottom, while the others get 1.unit. With three libraries, index 0
                    // gets the larger top padding and index 2 the larger bottom padding. A single
                    // library is both first and last, so it gets both. An empty list renders no
                    // entries.
                    itemsIndexed(uiState.thirdPartyLibraries) { index, library ->
                        Column(modifier = Modifier.padding(
                            start = APP_HORIZONTAL_PADDING,
                            top = if (index == 0) DEFAULT_BLINKER_SIZE else 1.unit,
                            end = APP_HORIZONTAL_PADDING,
                            bottom = if (index == uiState.thirdPartyLibraries.size - 1) DEFAULT_BLINKER_SIZE else 1.unit
                        ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier.padding(vertical = 0.5.unit),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // An empty url means there is nowhere to open, so the name is
                                // plain text.
                                if (library.url.isEmpty()) {
                                    Text(text = library.name)
                                } else {
                                    Link(
                                        text = library.name,
                                        onClick = { thirdPartyLibrariesViewModel.openUrl(library.url) }
                                    )
                                }
                                // The spacer keeps the version apart from the name.
                                Spacer(modifier = Modifier.width(1.unit))
                                Text(text = library.version)
                            }
                            // Only the last entry's license row gets 1.unit of bottom padding; the
                            // others get 0.5.unit.
                            Row(
                                modifier = Modifier.padding(
                                    top = 0.5.unit,
                                    bottom = if (index == uiState.thirdPartyLibraries.size - 1) 1.unit else 0.5.unit
                                ),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // This check is the reverse of the name row's, but it gives the
                                // same result: a link only when a URL is present.
                                if (library.licenseUrl.isNotEmpty()) {
                                    Link(
                                        text = library.license,
                                        onClick = {
                                            thirdPartyLibrariesViewModel.openUrl(library.licenseUrl)
                                        }
                                    )
                                } else {
                                    Text(text = library.license)
                                }
                            }
                        }
                    }
                }
            })
    }
}
