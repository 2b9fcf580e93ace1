package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.DefaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.ProjectStub
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.LocalIslandColor as localIslandColor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.theme.WithContentColor

@Composable
private fun EnvironmentHintItem(hint: EnvironmentHintViewState) {
    val i18n = LocalI18n.current
    // Island reads localIslandColor, so the hint card uses the secondary island background.
    CompositionLocalProvider(localIslandColor provides CrystalPalette.General.secondaryIslandBackground) {
        Island(borderColor = hintItemBorderColor.current) {
            EnvironmentHintItemContent(hint, i18n)
        }
    }
}

@Composable
fun EnvironmentHintProjectStubs(projectStubs: List<EnvironmentHintViewState.ProjectStubViewState>) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        for (stub in projectStubs) {
            // Keying by name keeps each stub's composition state with that stub when the list is
            // reordered or items are inserted, rather than tying it to its position.
            key(stub.name) {
                ProjectStub(stub,
                    contentPadding = PaddingValues(
                        start = 3.unit,
                        top = DefaultItemVerticalPadding,
                        end = 0.5.unit,
                        bottom = DefaultItemVerticalPadding))
            }
        }
    }
}

@Composable
private fun ActiveConnectionStatusPlaceholder() {
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty 18.dp box takes the same height as the LowResourceStatus pill.
            Box(modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun LowResourceStatus(modifier: Modifier = Modifier) {
    val backgroundColor = CrystalPalette.Statuses.darkYellowBackground.current
    val textColor = CrystalPalette.Statuses.darkYellow.current

    // Text in the pill inherits this colour and body3 style.
    WithContentColor(textColor, LocalTextStyle provides MaterialTheme.typography.body3) {
        val i18n = LocalI18n.current
        // Background comes before padding in the chain, so the horizontal padding sits inside the
        // coloured pill. With the 18.dp height, the 11.dp radius exceeds half the height (9.dp),
        // so the ends are fully rounded.
        val modifier = modifier.background(backgroundColor, RoundedCornerShape(11.dp))
            .padding(horizontal = 0.75.unit)

        HorizontalZebra(
            3.dp,
            modifier.height(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(lowResourceActiveConnectionHint(i18n))
        }
    }
}
