/*
 * Picks which progress label the header shows from the update-check state and the self-update
 * state, and fades each label in or out.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.animations.FastFadeInOut

internal class MainHeaderBarStatus(
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val i18n: I18n,
    private val selfUpdatesState: State<SelfUpdateViewState>
) {
    @Composable
    operator fun invoke() {
        // Shown only while a check runs for a reason other than WINDOW_SHOWN; the next block needs
        // no check running, so the two labels never appear together.
        FastFadeInOut(checkForUpdatesState.value.running && checkForUpdatesState.value.reason != ModelUpdateReason.WINDOW_SHOWN) {
            MainHeaderBarCheckingLabel(i18n)(this)
        }
        FastFadeInOut(!checkForUpdatesState.value.running && selfUpdatesState.value.updateRunning) {
            MainHeaderBarUpdatingLabel(i18n)(this)
        }
    }
}
