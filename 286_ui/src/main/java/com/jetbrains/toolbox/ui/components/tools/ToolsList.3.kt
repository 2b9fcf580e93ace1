/*
 * Three private composables render placeholder states for a tools list: a warning that no other
 * tools are available, an empty-result message, and a centered loading indicator. Each reads its
 * text through LocalI18n.current, so they must be composed where that local is provided.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight

@Composable
private fun NoAvailableToolsWarning(connectedToTbe: Boolean) {
    val i18n = LocalI18n.current
    // When connectedToTbe is true the message adds "for your organization"; otherwise the generic
    // wording is shown.
    val text = if (connectedToTbe) {
        i18n.tr("No other tools are currently available for your organization")
    } else {
        i18n.tr("No other tools are currently available")
    }

    Box(
        modifier = Modifier.padding(DefaultItemContentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        SecondaryText(text)
    }
}

@Composable
private fun NoToolsMessage() {
    val i18n = LocalI18n.current
    NoContent(i18n.tr("No tools found"))
}

@Composable
private fun LoadingMessage() {
    val i18n = LocalI18n.current
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading\u2026"))
        }
    }
}
