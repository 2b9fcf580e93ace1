/*
 * Renders a demo panel that fires each kind of snackbar through the snackbar manager read from
 * composition locals. A text input holds the message, and a row of buttons pushes plain, error,
 * action, timed spinner and step progress snackbars. Pushes run in a coroutine scope remembered
 * with the composable, so they are not tied to a single click handler. The progress button keeps
 * its running snackbar in remembered state, so repeat clicks update that snackbar rather than
 * start another.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

object KitchenSinkSingletons85 {
    @Composable
    operator fun RowScope.invoke() {
        val snackbarManager = LocalSnackbarManager.current
        // Only shown as the input's hint; the push buttons send the typed text, which can be
        // empty.
        val defaultText = "Snackbar text"
        val scope = rememberCoroutineScope()

        val textOnlyChecked = remember { mutableStateOf(false) }
        val snackbarText = remember { mutableStateOf(TextFieldValue("")) }

        // Holds the step-progress snackbar between clicks; null means none is running, and its
        // Cancel action sets it back to null.
        val snackbarInfo = remember { mutableStateOf<SnackbarInfo?>(null) }

        VerticalZebra(1.unit) {
            Input(
                value = snackbarText.value,
                onValueChange = { snackbarText.value = it },
                hint = defaultText
            )
            HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
                Button("Push token", onClick = {
                    scope.launch {
                        snackbarManager.pushMessage(Text = snackbarText.value.text, StartAction = StartAction.Copy(snackbarText.value.text))
                    }
                })
                Button("Push error", onClick = {
                    scope.launch {
                        // Passes fixed error text plus the typed text and a copy action for it, by
                        // position.
                        snackbarManager.pushMessage("Error text", LinearDirection.Horizontal, snackbarText.value.text, StartAction.Copy(snackbarText.value.text))
                    }
                })
                Button("Push text with actions", onClick = {
                    scope.launch {
                        snackbarManager.pushMessage(Text = "Text with actions", Direction = LinearDirection.Horizontal, Actions = persistentListOf(
                            CarouselAction(Icon = Stylesheet.deactivate.currentState.icon, Text = "Sign out", onClick = {}),
                            CarouselAction(Icon = Stylesheet.info.currentState.icon, Text = "Sign up inc", onClick = {})
                        )
                        )
                    }
                })
                // The spinner is started in the click handler itself, so its job id is known
                // before the coroutine waits one second and then ends it.
                Button("Push text with spinner", onClick = {
                    val jobId = snackbarManager.startProgress(Text = "Progress snackbar", Direction = LinearDirection.Horizontal)
                    scope.launch {
                        delay(1000)
                        snackbarManager.endProgress(jobId)
                    }
                })
                Button("Push text with progress", onClick = {
                    silent("Push text with progress") {
                        val progressSnackbar =  snackbarInfo.value
                        // The first click (state null) starts a snackbar at 25 and stores the
                        // returned info; later clicks reuse its JobId to set progress to 0.25f
                        // until Cancel clears the state.
                        if (progressSnackbar == null) {
                            snackbarInfo.value = snackbarManager
                                .startProgress(
                                    Text = "Progress snackbar",
                                    Direction = LinearDirection.Horizontal,
                                    Actions = persistentListOf(CarouselAction(Icon = Stylesheet.cancel.currentState.icon, Text = "Cancel", onClick = { snackbarInfo.value = null })),
                                    ProgressPercentage = 25
                                )
                        } else {
                            snackbarManager.setProgressPercentage(progressSnackbar.JobId, 0.25f)
                        }
                    }
                })
            }
        }
    }
}
