package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Shows the page described by [viewModel]; closes the page right away when there is no provider.
 */
@Composable
public fun GatewayUiPage(viewModel: GatewayUiPageViewModel, devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel?, dialogsHandler: GatewayUiDialogsHandler) {
    val navigator = LocalNavigator.current;
    if (devEnvironmentProviderViewModel == null) {
        // Without a provider the page is closed straight away, returning before the coroutine
        // scope and error notifier are created.
        return closePage(navigator)
    }
    val state = viewModel.pageWrapper
    val scope = rememberCoroutineScope()
    val notifyError = commonErrorNotifierForProvider(scope, devEnvironmentProviderViewModel, navigator)
    // Keyed on navigator so the same close lambda is reused across recompositions and replaced
    // only when the navigator changes.
    val close = remember(navigator) { { closePage(navigator) } }
    GatewayUiForm(viewModel, notifyError, dialogsHandler, close) {
        val providerViewState by devEnvironmentProviderViewModel.state.collectAsState()
        val viewTitle = state.title
        // The island color follows the provider only when background effects are on
        val providedValues = if (LocalUseBackgroundEffects.current) {
            listOf(LocalIslandColor provides providerViewState.islandColors.asCrystalThemeColor())
        } else {
            // With an empty list nothing is provided, so LocalIslandColor keeps the value from the
            // enclosing composition.
            emptyList()
        }
        // Reading these through collectAsState recomposes this block whenever the fields or busy
        // flag emit.
        val fields by state.fields.collectAsState()
        val isBusy by viewModel.pageWrapper.form.isBusy.collectAsState()
        CompositionLocalProvider(*providedValues.toTypedArray()) {
        }
    }
}

@Composable
private fun CallToAction(field: CallToActionField) {
    val text by field.textState.collectAsState()
    val action by field.actionState.collectAsState()
    // Text inside the row defaults to the body2 style.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        HorizontalZebra(0.75.unit, Modifier.fillMaxWidth().padding(bottom = 1.unit)) {
        }
    }
}
