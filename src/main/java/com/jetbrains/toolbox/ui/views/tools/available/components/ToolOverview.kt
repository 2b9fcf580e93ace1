package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * The description and links of an available tool, scrolling above the install footer. The footer
 * is shown while [isInstalling] and fades out when it turns false; [footerContent] is what it shows.
 */
@Composable
fun ToolOverview(
    overview: ToolOverviewViewState,
    isInstalling: Boolean,
    footerContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        ScrollableColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(2.5.unit)) {
            SimpleHtmlView(overview.description.nonBreakable("C++"))
            ViewSeparator()
            ToolLinks(overview.links)
        }
        IslandViewFooter(visible = isInstalling, content = footerContent)
    }
}
