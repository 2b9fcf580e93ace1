/*
 * Composable pieces for an environment hint panel: a one-line placeholder for when there are no
 * active connections, a yellow warning banner about an overloaded manager, and a vertical list of
 * project stubs. The two private status composables set their own text style and colours through
 * composition locals before drawing text, so callers pass at most a modifier. The public stub list
 * draws the list it is given in order, without filtering.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.layout.DefaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.ProjectStub
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

@Composable
private fun ActiveConnectionStatusPlaceholder() {
    // Text inside inherits body3 from this provider instead of setting a style on the Text itself.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body3,
        content = {
            WithCrystalTheme(CrystalPalette.leadingAdornment) {
                Text(
                    text = "No active connections",
                    maxLines = 1,
                    modifier = Modifier.clickable {}
                )
            }
        }
    )
}

@Composable
private fun LowResourceStatus(modifier: Modifier = Modifier) {
    // The background colour goes on the Row, while the text colour is provided to all content
    // through WithContentColor.
    val backgroundColor = CrystalPalette.Statuses.darkYellowBackground.current
    val textColor = CrystalPalette.Statuses.darkYellow.current
    WithContentColor(
        color = textColor,
        LocalTextStyle provides MaterialTheme.typography.body3
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .padding(PaddingValues(top = 6.px, end = 6.px, bottom = 6.px, start = 4.px)),
        ) {
            SingleStoryIcon(LowResourceIcons.resolve("icons/warning.svg"))
            DefaultSpacer(horizontal = 0.75)
            // Centres the message vertically against the icon when it wraps onto up to three
            // lines.
            WithAttribute(Align.CenterVertically){
                Text(
                    text = "Kube Manager may be overloaded. You can move it to a new client in the Client Details popup",
                    maxLines = 3,
                )
            }
        }
    }
}

@Composable
fun EnvironmentHintProjectStubs(projectStubs: List<EnvironmentHintViewState.ProjectStubViewState>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        projectStubs.forEach { stub ->
            key(stub.name) {
                ProjectStub(
                    stub,
                    contentPadding = PaddingValues(3.unit, DefaultItemVerticalPadding, 0.5.unit, DefaultItemVerticalPadding)
                )
            }
        }
    }
}
