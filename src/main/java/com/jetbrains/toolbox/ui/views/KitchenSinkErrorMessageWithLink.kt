/*
 * Places the first lorem sentence and its Learn more link, built by KitchenSinkErrorMessageLink,
 * inside an ErrorMessage.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ErrorMessage

internal object KitchenSinkErrorMessageWithLink {
    @Composable
    fun RowScope.Content() {
        ErrorMessage(
            content = {
                with(KitchenSinkErrorMessageLink) { Content() }
            }
        )
    }
}
