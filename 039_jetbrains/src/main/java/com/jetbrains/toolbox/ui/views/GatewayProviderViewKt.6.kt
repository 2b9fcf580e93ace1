/*
 * Renders the status line for a remote environment by switching on its description: progress,
 * error or general text. A caller-held descriptionState, when non-null, replaces the built-in text
 * in every branch. Determinate progress collects progressState and appends a pluralized
 * percentage. Errors get either a stacked layout with More info and Reconnect links or an inline
 * row with a Troubleshooting link, and clicks run the supplied callbacks.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

// Shows the description of the remote environment's current state: progress, error or a general text.
@Composable
private fun EnvironmentDescriptionContent(
    environment: RemoteEnvironmentViewState,
    i18n: I18n,
    descriptionState: MutableState<String?>,
    onShowMoreInfoRequest: () -> Unit,
    onRestartRequest: () -> Unit,
    scope: AnimatedVisibilityScope
) {
    // check the current state of the remote environment
    when (val description = environment.description) {
        is EnvironmentDescription.Progress -> {
            // show the progress
            val progressDescription = description

            // Indeterminate progress has no percentage, so only the text is shown.
            if (progressDescription.indeterminate) {
                // show only any pending descriptions and the indeterminate progress
                Text(descriptionState.value ?: progressDescription.description.localize(i18n))
            } else {
                // Collecting here recomposes the text whenever progressState emits a new value.
                val currentProgressValue = progressDescription.progressState.collectAsState()

                // The fraction is scaled to a whole percent and truncated toward zero, so 0.537
                // becomes 53.
                val displayProgress = (currentProgressValue.value * 100).toInt()

                // The count picks the singular or plural form, and displayProgress fills the
                // placeholder, so 53 yields "53% complete".
                val progressToDisplay =
                    i18n.trn(
                        "1% complete",
                        "{0,number,integer}% complete",
                        displayProgress.toLong(),
                        displayProgress
                    )

                // show the last progress description together with the percent complete
                Text("${descriptionState.value ?: progressDescription.description.localize(i18n)} $progressToDisplay")
            }
        }

        is EnvironmentDescription.Error -> {
            val errorDescription = description

            // The stacked layout applies only to an EnvironmentError that has a description, or to
            // a composite connection error; any other error type falls back to false.
            val hasMoreInfoModal =
                (errorDescription.error as? EnvironmentError)?.let {
                    it.description != null || it is ConnectionError.CompositeError
                } ?: false

            // This is null when the error is not an EnvironmentError or has no detailed text, and
            // then the second line is left out.
            val message =
                (description.error as? EnvironmentError)?.let {
                    it.detailed?.localize(i18n)
                }

            if (hasMoreInfoModal) {
                VerticalZebra(spacing = 0.75.unit) {
                    // A pending description wins; otherwise a localized generic error text is
                    // shown.
                    Text(descriptionState.value ?: i18n.tr(message = "Error"))
                    message?.let {
                        Text(it)
                    }

                    HorizontalZebra(spacing = 0.75.unit) {
                        val tr = i18n.tr(message = "More info")
                        Link(tr) {
                            onShowMoreInfoRequest()
                        }

                        // Reconnect hands the click straight to onRestartRequest.
                        Link(i18n.tr(message = "Reconnect"), onClick = onRestartRequest)
                    }
                }
            } else {
                // Without a modal, the texts and the link flow in a wrapping row with the same
                // spacing.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.75.unit)) {
                    Text(descriptionState.value ?: i18n.tr(message = "Error"))

                    message?.let {
                        Text(it)
                    }

                    val tr = i18n.tr(message = "Troubleshooting")
                    // The Troubleshooting link reuses onShowMoreInfoRequest.
                    Link(tr, onClick = onShowMoreInfoRequest)
                }
            }
        }

        is EnvironmentDescription.General -> {
            // General descriptions show only the pending text, and with none an empty Text is
            // emitted.
            Text(descriptionState.value ?: "")
        }
    }
}
