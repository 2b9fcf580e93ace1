/*
 * Builds the body of the new-server dialog as a ColumnScope lambda: a name input and a
 * Local/Remote toggle, each inside a Field, then a section chosen by the view model's concrete
 * type. The name text lives in state remembered here, while the mode state is owned by the caller
 * and written by the toggle.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.form.Field

@Composable
internal fun CreateNewServerDialogContent(
    viewModel: CustomServerCardViewModel,
    i18n: I18n,
    modeDelegate: MutableState<ServerMode>,
): @Composable ColumnScope.() -> Unit = {
    val tfvDelegate = remember { mutableStateOf(TextFieldValue("")) }

    // The helpers return row content; run it with this Field's RowScope
    Field {
        CreateNewServerDialogNameField(
            i18n = i18n,
            tfvDelegate = tfvDelegate,
        )(this)
    }

    Field(label = {}) {
        // The label slot is empty. The toggle writes modeDelegate, which the caller owns.
        CreateNewServerDialogModeToggle(
            i18n = i18n,
            modeDelegate = modeDelegate,
        )(this)
    }

    when (viewModel) {
        is LocalCustomServerCardViewModel -> {
            // The section follows the view model's type, not modeDelegate. Switching the toggle
            // only changes the caller's state.
            LocalServerSection(viewModel = viewModel)
        }

        is RemoteCustomServerCardViewModel -> {
            RemoteServerSection(viewModel = viewModel)
        }
    }
}
