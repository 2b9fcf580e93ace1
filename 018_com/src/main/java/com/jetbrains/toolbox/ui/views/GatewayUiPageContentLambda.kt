package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class GatewayUiPageContentLambda(
    private val gatewayUiForm: GatewayUiFormScope
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scrollableColumn: ColumnScope) {
        // Only the fields are drawn here; the column receiver is not used.
        gatewayUiForm.fields(Modifier)
    }
}
