/*
 * Builds the JetBrains account card in settings, which switches between the logged-in account view
 * and a troubleshooting panel depending on the view state. In the panel, the user can copy a
 * device code or paste a code back. A non-blank paste runs troubleshooting in a coroutine with a
 * spinner showing, then calls the end callback, which AccountCard routes to the view model. A
 * copied flag is set on each copy click and cleared after a delay by an effect keyed on that flag.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalSystemClipboard
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.layout.AccordionSwitch

// How long the copied state stays set before it is reset
private val CopiedLabelDuration = 1500.milliseconds

/**
 * Shows the troubleshooting panel. onTroubleshootEnd runs after a pasted code is processed or when
 * Cancel is clicked.
 */
@Composable
private fun TroubleshootingCard(
    onTroubleshootEnd: () -> Unit,
) {
    // Can be null; every use below goes through a safe call, so copy and troubleshoot are skipped
    // when it is null.
    val jba = LocalAccountManager.current.jba
    // Only the pasted text is saveable and survives recreation; the spinner and copied flags reset
    // to false.
    val textState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val loaderState = remember { mutableStateOf(false) }
    val copiedState = remember { mutableStateOf(false) }
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalSystemClipboard.current
    val appScope = LocalAppCoroutineScope.current
    val layoutDirection = LocalLayoutDirection.current

    // The effect restarts whenever the flag changes. Clicking at 0 s clears the flag at 1.5 s. A
    // second click at 1.0 s leaves the value true, so the timer is not restarted and the flag
    // still clears at 1.5 s.
    LaunchedEffect(key1 = copiedState.value) {
        if (copiedState.value) {
            delay(CopiedLabelDuration)
            copiedState.value = false
        }
    }

    // Start and end padding come from DefaultFieldPaddings resolved for the current layout
    // direction; top and bottom are zero.
    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit,
        ),
        body = {
            SelectionContainer {
                Text(
                    text = i18n.ptrc("settings", "Copy and paste this code into the " +
                            "account field when troubleshooting issues"),
                    style = JetBrainsToolbox.typography.body1,
                    maxLines = 2,
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                // The copy runs on the app-wide scope, so it is not cancelled if this card leaves
                // composition.
                OutlinedButton(onClick = {
                    copiedState.value = true
                    jba?.copyDeviceCode(clipboard, appScope)
                }) {
                    Text(i18n.pgettext("settings", "Copy code"))
                }
            }
        },
        expandedComponent = {
            TextField(
                value = textState.value,
                onValueChange = {
                    textState.value = it
                    if (it.text.isNotBlank()) {
                        // Each non-blank change launches its own troubleshoot call, so typing a
                        // code character by character starts one call per change.
                        loaderState.value = true
                        // This scope belongs to the composition, so leaving the screen cancels a
                        // running call before the spinner is cleared or the callback runs.
                        scope.launch {
                            jba?.troubleshoot(it.text)
                            // If troubleshoot throws, this line and the callback are skipped. If
                            // jba is null, both run immediately.
                            loaderState.value = false
                            onTroubleshootEnd()
                        }
                    }
                },
                trailingIcon = {
                    Spacer(Modifier.size(JetBrainsToolbox.dimens.listItemArrowWidth))
                },
                maxLines = 1,
                placeholder = {
                    Text(i18n.pgettext("settings", "Paste the code here"), maxLines = 1)
                },
            )
        },
        actionButtons = {
            Button(onClick = { onTroubleshootEnd() }, enabled = false) {
                // Done is rendered disabled, so from this panel troubleshooting ends only through
                // Cancel or a pasted code.
                Text(i18n.pgettext("settings", "Done"))
            }
            Button(onClick = { onTroubleshootEnd() }, secondary = true) {
                Text(i18n.pgettext("settings", "Cancel"))
            }
            Spacer(modifier = Modifier.weight(1f))
            if (loaderState.value) {
                // Visible only between the start of a troubleshoot call and its return.
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
        },
    )
}

/**
 * Chooses between the troubleshooting panel and the account details based on the state type, and
 * forwards user actions to the model.
 */
@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // The window name and statistics manager are passed to the account so its events can be logged
    // per window.
    val windowId = LocalWindowId.current.name

    // expanded is false only in the Troubleshooting state. The header is always the
    // troubleshooting panel, and the content lambda reads the state as LoggedIn.
    AccordionSwitch(
        expanded = (state !is SettingsViewState.JetBrainsAccount.Troubleshooting),
        headerContent = {
            TroubleshootingCard(
                onTroubleshootEnd = {
                    model.onTroubleshootingEnd()
                }
            )
        },
        content = {
            AccountCard(
                account = (state as SettingsViewState.JetBrainsAccount.LoggedIn).let {
                    // statisticsAllowed is the inverse of disableStatistics, so true in the state
                    // turns logging off here.
                    Account.JetBrains(
                        account = it.account,
                        statisticsAllowed = !it.disableStatistics,
                        eventLogger = statisticsManager,
                        windowId = windowId,
                    )
                }, modifier = cardModifier,
                onLogout = { model.logout() },
                onLogoutFromAllIdes = {
                    model.logoutFromAllIdes()
                },
                onSwitchAccount = {
                    model.switchAccount()
                },
                onOpenPreferences = {
                    model.openAccountPreferences()
                },
                onTroubleshoot = {
                    model.onTroubleshoot()
                },
                statisticsPath = state.statisticsAgreementPath
            )
        },
    )
}
