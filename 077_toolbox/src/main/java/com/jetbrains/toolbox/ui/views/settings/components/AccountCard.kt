/*
 * Renders the account section of settings as a set of cards driven by the account manager's flows.
 * AccountCard toggles between a manual troubleshooting card and a stack of three fading cards
 * chosen from jba.authState and jba.activeAccount: the anonymous card, the authenticating card
 * while a login attempt exists, and the logged-in card. The troubleshooting card is entered from
 * the authenticating card and left after a pasted token logs in or on Dismiss. The enterprise
 * cards read solidConfig and open a leave dialog unless an admin-level config is present. Clicks
 * on login, register, troubleshoot and logout are logged to the statistics manager first.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.layout.Card
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LINK_HOVER_COLOR
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch

/**
 * Shown by AccountCard only when no login attempt is in progress and no account is active.
 */
@Composable
private fun AnonymousCard() {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val statisticsManager = LocalStatisticsManager.current
    val direction = LocalLayoutDirection.current
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current

    // Top and bottom padding are zero; start and end come from DefaultFieldPaddings resolved for
    // the current layout direction, so right-to-left layouts get mirrored insets.
    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(direction),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(direction),
            bottom = 0.unit
        ),
        contentButtons = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Logs LOGIN first, then opens whatever URI jba.initiateLogin() returns.
                // AccountCard switches to the authenticating card once jba.authState becomes
                // non-null.
                Link(i18n.tr("Log in"), primary = true, action = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    uriHandler.openUri(jba.initiateLogin())
                })
                Spacer(Modifier.width(2.5.unit))
                // The action only logs REGISTER; the link's href supplies the navigation.
                Link(
                    i18n.tr("Create an account"), href = "https://account.jetbrains.com/login", action = {
                        statisticsManager.logger.log(
                            Fus.Counters.UI.jetBrainsAccount,
                            FusEnums.UIAction.REGISTER,
                            FusEnums.UIGenerator.MOUSE
                        )
                    }
                )
            }
        },
        content = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = 3.unit)) {
                Text(i18n.tr("You are not logged in to JetBrains Account"))
            }
        },
    )
}

/**
 * onTroubleshootRequest runs when the user picks Troubleshoot; onLoginCancel is optional and runs
 * after the login is cancelled.
 */
@Composable
private fun AuthenticatingCard(onTroubleshootRequest: () -> Unit, onLoginCancel: (() -> Unit)? = null) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val direction = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(direction),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(direction),
            bottom = 0.unit
        ),
        contentButtons = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Logs TROUBLESHOOT, then calls back; in AccountCard that sets
                // inTroubleshootingState, which swaps in TroubleshootingCard.
                Link(i18n.tr("Troubleshoot…"), action = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.TROUBLESHOOT,
                        FusEnums.UIGenerator.MOUSE
                    )
                    onTroubleshootRequest()
                })
                Spacer(Modifier.width(2.5.unit))
                // jba.cancelLogin() runs before the caller's callback; a null callback is skipped.
                Link(i18n.tr("Cancel"), action = {
                    jba.cancelLogin()
                    onLoginCancel?.invoke()
                })
            }
        },
        content = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = 3.unit)) {
                Loader(i18n.tr("Waiting for login in the default browser…"))
            }
        },
    )
}

// True when the given position lies on the "Copy link" part of the text.
private fun copyButtonHovered(textLayoutResult: TextLayoutResult?, text: AnnotatedString, position: Offset): Boolean {
    // Before the first onTextLayout callback the layout is null, so nothing counts as hovered.
    textLayoutResult?.let {
        // Maps the pointer position to the character index under it.
        val offset = textLayoutResult.getOffsetForPosition(position)
        // A zero-length range at that index returns the annotations covering it. Example: if "Copy
        // link" fills indices 0 to 8, a pointer over index 3 finds the copyButton tag and returns
        // true; over the following space it returns false.
        return text.getStringAnnotations(offset, offset).firstOrNull { it.tag == "copyButton" } != null
    }
    return false
}

/**
 * Manual login fallback: the user copies a login link, opens it, and pastes the resulting token
 * into the input, which is checked as it is typed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val direction = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()

    // Saveable so a half-entered token survives recreation; the hover and spinner states below are
    // plain remember and reset.
    val enteredText = rememberSaveable { mutableStateOf("") }
    val showCopyConfirmation = remember { mutableStateOf(false) }
    // Written by onTextLayout and read by the hover hit test; stays null until the text is first
    // laid out.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val primaryLinkColor = MaterialTheme.colors.secondary
    val primaryHoverLinkColor = LINK_HOVER_COLOR.current
    // Starts at the theme's secondary colour taken at first composition; pointer events swap it
    // with the hover colour.
    val linkColor = remember { mutableStateOf(primaryLinkColor) }
    val cursor = remember { mutableStateOf(PointerIcon.Default) }
    // Passed to CopyToClipboard and set false while the pointer is over the Copy link span.
    val copyButtonEnabledState = remember { mutableStateOf(true) }
    // Rebuilt on every recomposition, so a change to linkColor recolours the span. The tag must
    // match the one copyButtonHovered looks for, and only the "Copy link" text carries it.
    val troubleshootText = buildAnnotatedString {
        withStyle(SpanStyle(color = linkColor.value)) {
            pushStringAnnotation(tag = "copyButton", annotation = "copyButton")
            append(i18n.tr("Copy link"))
            pop()
        }
        append(" ")
        append(i18n.tr("and open it in browser to get authorization token"))
    }

    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(direction),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(direction),
            bottom = 0.unit
        ),
        help = {
            CopyToClipboard(copyButtonEnabledState.value) { copy ->
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.heightIn(min = 3.unit)
                ) {
                    // The whole text is clickable, but the click copies only when the last Move
                    // left the cursor as a hand, i.e. over the annotated span; clicks elsewhere do
                    // nothing.
                    Text(
                        text = troubleshootText,
                        modifier = Modifier
                            .clickable(onClick = {
                                if (cursor.value == PointerIcon.Hand) {
                                    // Each click copies the result of a fresh jba.initiateLogin()
                                    // call.
                                    copy(jba.initiateLogin())
                                }
                            }, enabled = true)
                            .pointerHoverIcon(cursor.value)
                            .onPointerEvent(PointerEventType.Move, onEvent = {
                                val hovered = copyButtonHovered(textLayoutResult.value, troubleshootText, it.changes.first().position)
                                copyButtonEnabledState.value = !hovered
                                if (hovered) {
                                    cursor.value = PointerIcon.Hand
                                    linkColor.value = primaryHoverLinkColor
                                } else {
                                    cursor.value = PointerIcon.Default
                                    linkColor.value = primaryLinkColor
                                }
                            })
                            .onPointerEvent(PointerEventType.Exit, onEvent = {
                                linkColor.value = primaryLinkColor
                            }),
                        onTextLayout = {
                            textLayoutResult.value = it
                        },
                    )
                }
            }
        },
        contentButtons = {
            LinkButton(
                i18n.tr("Dismiss"),
                onTroubleshootEnd,
                focused = showCopyConfirmation.value.not()
            )
        },
        content = {
            val errorState = rememberSaveable { mutableStateOf(false) }

            Input(
                value = enteredText.value,
                modifier = Modifier.width(TextFieldDefaults.MinWidth),
                onValueChange = {
                    errorState.value = false
                    enteredText.value = it
                    if (it.isNotBlank()) {
                        // Shows the spinner beside the input until this check finishes.
                        showCopyConfirmation.value = true
                        scope.launch {
                            // Success clears the input and returns AccountCard to its normal view;
                            // failure marks the field as an error. The spinner is hidden either
                            // way once the call returns.
                            if (jba.loginWithToken(it)) {
                                enteredText.value = ""
                                onTroubleshootEnd()
                            } else {
                                errorState.value = true
                            }
                            showCopyConfirmation.value = false
                        }
                    }
                },
                label = i18n.tr("Authorization token"),
                isError = errorState.value
            )
            FastFadeInOut(showCopyConfirmation.value, Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)) {
                // Empty label: the spinner is shown with no text.
                Loader("")
            }
        },
    )
}

/**
 * modifier goes to the outer switch and cardModifier only to the logged-in card; onLoginCancel is
 * forwarded to the authenticating card.
 */
@Composable
fun AccountCard(
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    onLoginCancel: (() -> Unit)? = null
) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // Both flows are collected as state, so any change to the login attempt or the active account
    // recomposes the switch.
    val loginAttempt = jba.authState.collectAsState()
    val account = jba.activeAccount.collectAsState().value
    // Saveable; true selects the troubleshooting card as the switch's first state.
    val inTroubleshootingState = rememberSaveable { mutableStateOf(false) }

    AccordionSwitch(
        modifier = modifier,
        isInFirstState = inTroubleshootingState.value,
        first = {
            TroubleshootingCard(onTroubleshootEnd = { inTroubleshootingState.value = false })
        },
        second = {
            Box(Modifier.fillMaxWidth()) {
                // The three conditions exclude each other: any login attempt shows the
                // authenticating card whatever the account; with no attempt, the account's
                // presence picks between the anonymous and logged-in cards. The Box stacks them so
                // fades overlap in place.
                FadeInOut(loginAttempt.value != null) {
                    AuthenticatingCard({ inTroubleshootingState.value = true }, onLoginCancel)
                }
                // No login attempt and no active account.
                FadeInOut(loginAttempt.value == null && account == null) { AnonymousCard() }
                FadeInOut(loginAttempt.value == null && account != null) {
                    // The condition is only an argument to FadeInOut, so account is not smart-cast
                    // here; let renders nothing if it is null.
                    account?.let { activeAccount ->
                        Card(
                            modifier = cardModifier,
                            title = { Text(activeAccount.name) },
                            action = {
                                Button(
                                    text = i18n.tr("Log out"),
                                    onAction = {
                                        statisticsManager.logger.log(
                                            Fus.Counters.UI.jetBrainsAccount,
                                            FusEnums.UIAction.LOGOUT,
                                            FusEnums.UIGenerator.MOUSE
                                        )
                                        scope.launch { jba.logout() }
                                    },
                                )
                            }
                        )
                    }
                }
            }
        }
    )
}

/**
 * Renders nothing while solidConfig is null and reappears when the config is collected.
 */
@Composable
fun EnterpriseAccountCard(primary: ToolboxEnterpriseAccount) {
    val i18n = LocalI18n.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState().value ?: return
    val showLeaveConfirmation = rememberSaveable { mutableStateOf(false) }

    // Falls back to the account id only when fullName is empty; a whitespace-only name is kept.
    val displayName = primary.fullName.ifEmpty { primary.id }

    Card(
        title = { Text(displayName) },
        description = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The email line appears only when the account has one.
                primary.email?.let {
                    SecondaryText(it, modifier = Modifier.padding(bottom = 1.unit))
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The logo and its spacer appear only when a logo URL is set; otherwise the
                    // company link starts the row.
                    enterpriseConfig.companyLogoUrl?.let { logo ->
                        ImageFromDataUrl(DataUrl(logo), "Company logo", Modifier.height(2.unit))
                        Spacer(Modifier.width(1.unit))
                    }

                    // The company name links to the configured server URL.
                    Link(enterpriseConfig.companyName, href = enterpriseConfig.tbeServerUrl)
                }
            }
        },
        avatar = {
            Avatar(
                text = displayName,
                name = displayName
            )
        },
        action = {
            if (!enterpriseConfigManager.hasAdminLevelConfig) {
                Button(
                    text = i18n.tr("Leave…"),
                    onAction = { showLeaveConfirmation.value = true },
                )
            }
        }
    )

    // The flag is saveable, so an open dialog survives recreation; the dialog's close callback
    // clears it.
    if (showLeaveConfirmation.value) {
        LeavingEnterpriseDialog(primary) {
            showLeaveConfirmation.value = false
        }
    }
}

@Composable
fun EnterpriseCompanyCard() {
    val i18n = LocalI18n.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    // The card recomposes whenever solidConfig changes, as in EnterpriseAccountCard. Nothing is
    // rendered while it is null.
    val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState().value ?: return
    val showLeaveConfirmation = rememberSaveable { mutableStateOf(false) }

    Card(
        title = { Text(enterpriseConfig.companyName) },
        description = {
            Link(enterpriseConfig.tbeServerUrl, href = enterpriseConfig.tbeServerUrl)
        },
        avatar = {
            ImageFromDataUrl(
                enterpriseConfig.companyLogoUrl?.let { DataUrl(it) },
                "Company logo",
                Modifier.height(2.unit)
            )
        },
        action = {
            if (!enterpriseConfigManager.hasAdminLevelConfig) {
                Button(
                    text = i18n.tr("Leave…"),
                    onAction = { showLeaveConfirmation.value = true }
                )
            }
        }
    )

    if (showLeaveConfirmation.value) {
        // Called without an account, unlike the account card's dialog.
        LeavingEnterpriseDialog {
            showLeaveConfirmation.value = false
        }
    }
}
