/*
 * Composable wrappers that read composition locals or view-model flows, then place the real
 * content functions inside VerticalZebra, HorizontalZebra or Field containers. Each content
 * function takes the container's receiver as its last argument. The local server section
 * recomposes whenever its arguments or environment variables change.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun LocalServerSection(viewModel: LocalCustomServerCardViewModel) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    // collectAsState is called without an initial value, so both flows must be StateFlows; the
    // State objects, not their values, go to the content function, so the reads happen there.
    val argumentsState = viewModel.arguments.collectAsState()
    val environmentVarsState = viewModel.environmentVars.collectAsState()

    // Inside the lambda, this is the VerticalZebra receiver, passed on so the content can emit its
    // rows into the container, spaced one unit apart.
    VerticalZebra(space = 1.unit, content = {
        LocalServerSectionContent(layoutDirection, i18n, viewModel, argumentsState, environmentVarsState, this)
    })
}

@Composable
private fun EnvironmentVariableLine(envVar: LocalServerEnvironmentVariable) {
    val i18n = LocalI18n.current
    Field(
        content = { EnvironmentVariableLineContent(i18n, envVar, this) },
    )
}

@Composable
private fun ArgumentLine(argument: LocalServerArgument) {
    HorizontalZebra(space = 0.5.unit, content = { ArgumentLineContent(argument, this) })
}

@Composable
fun RemoteServerSection(viewModel: RemoteCustomServerCardViewModel) {
    VerticalZebra(space = 1.unit, content = {
        RemoteServerSectionContent(viewModel, this)
    })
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
    // version and developer default to null, so callers may omit them.
    HorizontalZebra(space = 1.5.unit, content = {
        TemplateFullCardHeaderContent(icon, title, description, version, developer, alignedContent, this)
    })
}

@Composable
private fun ServerFullCardHeader(
    title: String,
    description: String,
    icon: Image,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val i18n = LocalI18n.current
    // Both padding values are 2 units, so all four sides get the same inset; children are centered
    // vertically.
    HorizontalZebra(
        space = 3.unit,
        modifier = Modifier.padding(2.unit, 2.unit),
        alignment = Alignment.CenterVertically,
        content = { ServerFullCardHeaderContent(icon, isEnabled, i18n, onToggle, title, description, this) },
    )
}
