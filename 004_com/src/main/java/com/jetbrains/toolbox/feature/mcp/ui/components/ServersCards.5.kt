/*
 * Server and template card composables for the MCP feature UI. Each one only sets up an outer
 * layout container (a Field, HorizontalZebra, VerticalZebra or Box) with spacing, padding and
 * alignment in crystal `unit` steps. It then hands the container's receiver scope (`this`) and its
 * own arguments to a matching `...Content` function, which draws what goes inside.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun EnvironmentVariableLine(envVar: LocalServerEnvironmentVariable) {
    // The i18n instance is read from the composition local here, in composable scope, and passed
    // on to the content function as an argument.
    val i18n = LocalI18n.current
    Field { environmentVariableLineContent(i18n, envVar, this) }
}

@Composable
private fun ArgumentLine(argument: LocalServerArgument) {
    HorizontalZebra(space = 0.5.unit) { argumentLineContent(argument, this) }
}

@Composable
fun RemoteServerSection(viewModel: RemoteCustomServerCardViewModel) {
    VerticalZebra(space = 1.unit) { remoteServerSectionContent(viewModel, this) }
}

@Composable
private fun TemplateFullCardHeader(
    title: String,
    description: String,
    icon: Image,
    version: String? = null,
    developer: String? = null,
    alignedContent: @Composable () -> Unit,
) {
    // `alignedContent` is passed through unchanged, so the caller decides what the content
    // function places inside the header.
    HorizontalZebra(space = 1.5.unit) { templateFullCardHeaderContent(icon, title, description, version, developer, alignedContent, this) }
}

@Composable
private fun ServerFullCardHeader(
    title: String,
    description: String,
    icon: Image,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // Padding of 2 units on every side, plus vertical centering, keeps the toggle and text in line
    // in one row.
    HorizontalZebra(
        modifier = Modifier.padding(horizontal = 2.unit, vertical = 2.unit),
        space = 3.unit,
        alignment = Alignment.CenterVertically,
    ) { serverFullCardHeaderContent(icon, title, description, isEnabled, onToggle, this) }
}

@Composable
private fun ShortCard(
    title: String,
    description: String,
    image: Image,
    onClick: () -> Unit = {},
    actionsSection: @Composable () -> Unit,
) {
    // The default `onClick` does nothing, yet the card still shows a hand cursor and takes clicks.
    // Because the padding is applied inside the Box, the padded area can be clicked too.
    Box(modifier = Modifier.fillMaxWidth().cursor(PointerIcon.Hand).clickable(onClick = onClick)) {
        HorizontalZebra(modifier = Modifier.padding(1.unit), space = 1.5.unit) {
            shortCardContent(image, title, description, actionsSection, this)
        }
    }
}
