/*
 * Renders a scrollable, titled list of third-party libraries. ThirdParty places
 * ThirdPartySoftwareList inside an island. The list reads the view model's state and emits one
 * ThirdPartySoftwareItem per library. It passes lambdas that send repository and license clicks
 * back to the view model for that library. Each item tracks its own hover flag to tint its
 * background, and shows the name or license as a link only when the matching URL is non-empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ThirdParty(
    thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel
) {
    IslandView(ViewTitle(trl("Third-Party Software"))) {
        ThirdPartySoftwareList(thirdPartyLibrariesViewModel)
    }
}

@Composable
fun ThirdPartySoftwareItem(
    library: ThirdPartyLibrary,
    onOpenRepositoryRequest: () -> Unit,
    onOpenLicenseRequest: () -> Unit,
) {
    // Each item has its own hover flag, kept across recompositions by remember and switched by the
    // hoverable callbacks below.
    var hovered by remember { mutableStateOf(false) }
    val contentPadding = 1.unit
    val background = if (hovered) CrystalPalette.General.hover.current else Color.Transparent
    val hoverModifier = Modifier.hoverable({ hovered = true }, { hovered = false })
    // The background comes before the padding, so the rounded tint fills the whole item and the
    // content sits one unit inside its edge.
    VerticalZebra(
        contentPadding,
        modifier = hoverModifier
            .background(background, RoundedCornerShape(contentPadding))
            .padding(contentPadding)
            .fillMaxWidth()
    ) {
        // When the row is too narrow, the version wraps below the name, with one unit of spacing
        // both ways.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(1.unit),
            verticalArrangement = Arrangement.spacedBy(1.unit)
        ) {
            // An empty URL gives plain, unclickable text, so openRepository is never offered for
            // that library.
            if (library.url.isEmpty()) {
                Text(library.name)
            } else {
                Link(library.name, onClick = onOpenRepositoryRequest)
            }
            Text(library.version)
        }
        // Text calls inside this block use body2 as their default style, so the license reads as
        // secondary to the name.
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body2
        ) {
            if (library.licenseUrl.isEmpty()) {
                Text(text = library.license)
            } else {
                Link(library.license, onClick = onOpenLicenseRequest)
            }
        }
    }
}

@Composable
fun ThirdPartySoftwareList(
    thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel
) {
    ScrollableColumn {
        VerticalZebra(1.unit) {
            // Libraries appear in list order, and an empty list shows an empty column. Each lambda
            // captures its own library, so a click opens that entry.
            for (library in thirdPartyLibrariesViewModel.state.thirdPartyLibraries) {
                ThirdPartySoftwareItem(
                    library = library,
                    onOpenRepositoryRequest = { thirdPartyLibrariesViewModel.openRepository(library) },
                    onOpenLicenseRequest = { thirdPartyLibrariesViewModel.openLicense(library) }
                )
            }
        }
    }
}
