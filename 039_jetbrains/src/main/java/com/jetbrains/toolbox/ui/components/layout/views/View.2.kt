package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.theme.BackgroundColors
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

@Composable
fun GatewayViewWithMainHeader(
    viewTitle: ViewTitle,
    selfUpdates: SelfUpdateViewModel,
    applicationsRefresher: ApplicationsRefresher,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable (ColumnScope.() -> Unit)
) {
    Column {
        if (!LocalWideMode.current) {
            MainHeader(selfUpdates, providerSelectorViewModel)
        }
        ViewBody(
            contentPaddings,
            modifier = Modifier.weight(1f),
            content = content
        )
    }

    // This view has no ViewHeader, so the title is given through an effect instead.
    ViewTitleEffect(viewTitle)

    BackgroundColorsEffect(backgroundColors)
}
