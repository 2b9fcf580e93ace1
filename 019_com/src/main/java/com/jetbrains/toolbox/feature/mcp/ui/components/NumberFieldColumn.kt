/*
 * Shows the text under a number field: errorText's message when one is set, otherwise the
 * description from field.dxtConfig.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("ktlint:standard:function-naming")
private class NumberFieldColumn(
    private val field: FieldDescriptor,
    private val errorText: State<String?>,
) {
    @Composable
    fun invoke(
        it: ColumnScope,
    ) {
        // Read once into a local so the null check smart-casts the value passed to ErrorText.
        val errorTextCached = errorText.value
        if (errorTextCached != null) {
            ErrorText(errorTextCached)
        } else {
            FieldDescription(field.dxtConfig)
        }
    }
}
