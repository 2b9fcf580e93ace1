/*
 * Shows the end-user agreement screen for an OnboardingViewModel. A weighted body holds the
 * agreement text, and a footer holds a usage-statistics checkbox with Accept and Exit buttons. The
 * checkbox starts from the view model's collected state but lives in local remembered state, so
 * the view model learns the choice only when Accept is pressed. Accept hands that choice to
 * acceptEua and then calls postOnboardingAction. Exit hides the window and asks the exit trigger
 * to close.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewFooterPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.geometry.unit

@Composable
fun EndUserAgreement(
    onboardingViewModel: OnboardingViewModel,
) {

    val window = LocalApplicationWindow.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val exitTrigger = LocalExitTrigger.current
    // Collecting the StateFlow as Compose state makes the screen recompose whenever the view model
    // emits a new state.
    val state by onboardingViewModel.state.collectAsState()

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Start and end padding are resolved for left-to-right whatever the real layout direction
        // is, top padding is zeroed, and weight(1f) gives the body all height the footer leaves,
        // keeping the footer at the bottom.
        ViewBody(
            contentPaddingValues = PaddingValues(
                start = DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.unit,
                end = DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = DefaultViewContentPaddings.calculateBottomPadding()
            ),
            Modifier.weight(1f),
            false
        ) {
            EuaText(onboardingViewModel.euaText)
        }
        ViewFooter(modifier = Modifier.padding(DefaultViewFooterPaddings)) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // remember has no key, so the initial value is read once; if state starts with
                // statisticsAllowed false and later emits true, the checkbox stays unchecked.
                var statsAllowed by remember { mutableStateOf(state.statisticsAllowed)}

                // The appName pair is passed to tr together with the template that contains the
                // matching placeholder.
                Checkbox(text = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
                    "appName" to "Toolbox App"),
                    checked = statsAllowed,
                    onCheckedChange = {statsAllowed = it},
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(2.unit))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // acceptEua receives the local checkbox value, not the view model's value, and
                    // postOnboardingAction runs only after it.
                    Button(text = i18n.tr("Accept"),
                        onClick = {
                            onboardingViewModel.acceptEua(statsAllowed)
                            onboardingViewModel.postOnboardingAction()
                        },
                        danger = true)
                    Spacer(modifier = Modifier.size(1.unit))
                    // If window.window is null the hide step is skipped, but triggerExit still
                    // runs with the given reason.
                    Button(
                        text = i18n.tr("Exit"),
                        onClick = { window.window?.isVisible = false; exitTrigger.triggerExit("Exit button in EUA clicked") },
                    )
                }
            }
        }
    }
}
