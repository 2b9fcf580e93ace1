package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.ui.BuiltinActions
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

/**
 * A link that runs one of the actions the application itself offers to a plugin's description.
 */
@Composable
fun BuiltinAction(action: BuiltinActions) {
    val navigator = LocalNavigator.current
    when (action) {
        BuiltinActions.OpenSettings -> Link(LocalI18n.current.tr("Open settings"), onClick = { navigator.navigate(Screen.Settings()) })
    }
}
