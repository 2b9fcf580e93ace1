/*
 * Lays out a tool's overview as a full-size column holding a description, a separator and the
 * tool's links, with two overloads for two kinds of input. One reads a remote entry model and
 * translates its text through the current i18n. The other takes an already-built view state and
 * shows its HTML without translation.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import org.jetbrains.crystal.SimpleHtmlView

@Composable
fun ToolOverview(tool: ApplicationManagerModelRemoteEntryModel, modifier: Modifier = Modifier) {
  Column(modifier = modifier.fillMaxSize()) {
    val i18n = LocalI18n.current
    // The translated HTML overview is shown only when an overview exists and its HTML is
    // non-empty. Otherwise, the plain translated feed description is shown as text.
    tool.feedItem.productOverview?.let { productOverview ->
      if (productOverview.htmlDescription.isNotEmpty()) {
        SimpleHtmlView(i18n.tr(productOverview.htmlDescription))
      }
      else {
        Text(i18n.tr(tool.feedItem.description))
      }
    } ?: Text(i18n.tr(tool.feedItem.description))
    ViewDelimiter()
    ToolLinks(tool.feedItem)
  }
}

@Composable
fun ToolOverview(toolOverview: ToolOverviewViewState, modifier: Modifier = Modifier) {
  Column(modifier = modifier.fillMaxSize()) {
    // The HTML passes through nonBreakable with "C++" before rendering.
    val description = toolOverview.htmlDescription.nonBreakable("C++")
    SimpleHtmlView(description)
    ViewDelimiter()
    ToolLinks(toolOverview.links)
  }
}
