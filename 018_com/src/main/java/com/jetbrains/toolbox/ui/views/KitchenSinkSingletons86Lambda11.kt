/*
 * Shows one button per form field entry, each opening the settings screen with that field
 * highlighted.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Button

class KitchenSinkSingletons86Lambda11(private val navigator: Navigator) {
    @Composable
    operator fun RowScope.invoke() {
        // The list built by map is discarded; each onClick captures its own entry.
        FormFields.entries.map {
            Button(it.readableName, onClick = {
                navigator.navigate(Screen.Settings(highlight = it))
            })
        }
    }
}
