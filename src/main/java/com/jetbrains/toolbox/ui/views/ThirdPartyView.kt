/*
 * Renders a list of third-party libraries as a vertically spaced column, with one entry per
 * library in list order. Each entry shows the name and version on a wrapping row, then the license
 * below in the body2 text style. The name and license become links only when their URL is
 * non-empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun ThirdPartySoftwareList(thirdPartyLibraries: List<ThirdPartyLibrary>) = SpacedColumn(3.unit) {
    thirdPartyLibraries.forEach { lib -> ThirdPartySoftwareItem(lib) }
}

@Composable
private fun ThirdPartySoftwareItem(library: ThirdPartyLibrary) = SpacedColumn(1.unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        // An empty url falls back to plain text, so no link is built with an empty target.
        if (library.url.isEmpty()) {
            Text(library.name)
        } else {
            Link(library.name, url = library.url)
        }
        Text(library.version)
    }
    // The body2 style applies only to the license text inside this block, not to the name row
    // above.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        if (library.licenseUrl.isEmpty()) {
            Text(library.license)
        } else {
            Link(library.license, url = library.licenseUrl)
        }
    }
}
