/*
 * Composables that draw the account cards on the settings screen. AccountCard picks between a
 * token troubleshooting panel and three fading views, one for each sign-in state.
 * GoogleAccountCard and the two enterprise cards map their state to a title, subtitle, icon and
 * buttons. In TroubleshootingCard, one remembered state holder each for the token, error, loader,
 * hover color, pointer icon and copy-enabled flag is shared by the copy link, the Dismiss link and
 * the token input. A non-blank text change launches requestAuthorization in the composition's
 * coroutine scope. Every card keeps the default horizontal field paddings but sets top and bottom
 * padding to zero.
 */
package com.jetbrains.toolbox.ui.views.settings.components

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Card for a signed-out user: a one-line notice, with links to log in and to create an account
 * below it.
 */
@Composable
private fun AnonymousCard(
    signupUrl: String,
    onLogInClick: () -> Unit,
    onCreateAccountClick: () -> Unit
) {
    val localDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current

    // The start and end paddings are resolved for the current layout direction, so right-to-left
    // layouts mirror them.
    Field(
        supplementaryText = {
            Row {
                // The log-in link does not pass an href, only the callback; openInBrowser is set
                // to true.
                Link(i18n.tr("Log in"), openInBrowser = true, onClick = onLogInClick)
                Spacer(Modifier.width(2.5.unit))
                // This link carries both an href, the signup URL, and a callback, so the caller
                // learns about the click as well.
                Link(
                    i18n.tr("Create an account"),
                    href = signupUrl,
                    onClick = onCreateAccountClick
                )
            }
        },
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(localDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(localDirection),
            bottom = 0.unit
        )
    ) {
        // The minimum height of 3 units keeps this row as tall as other rows, even when the text
        // is short.
        Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
            Text(i18n.tr("You are not logged in to JetBrains Account"))
        }
    }
}

/**
 * Card shown while sign-in is in progress: a loader, with links to troubleshoot or cancel the
 * attempt.
 */
@Composable
private fun AuthenticatingCard(
    onTroubleshootRequest: () -> Unit,
    onLoginCancel: () -> Unit
) {
    val localDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    Field(
        supplementaryText = {
            Row {
                Link(i18n.tr("Troubleshoot…"), onClick = onTroubleshootRequest)
                Spacer(Modifier.width(2.5.unit))
                Link(i18n.tr("Cancel"), onClick = onLoginCancel)
            }
        },
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(localDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(localDirection),
            bottom = 0.unit
        )
    ) {
        Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
            Loader(content = AuthenticatingLoaderContent(i18n))
        }
    }
}

// True when the pointer position lies on the "copyButton" annotated span of the text.
private fun copyButtonHovered(
    textLayoutResult: TextLayoutResult?,
    text: AnnotatedString,
    position: Offset
): Boolean {
    // The layout result is null until the text has been laid out, and then no span can be hovered.
    textLayoutResult?.let {
        // The pointer is mapped to the nearest character offset, and the annotation query asks for
        // annotations that cover that single offset. With the English text, a pointer over the "C"
        // of "Copy link" matches the span, but a pointer over "browser" does not.
        val offset = it.getOffsetForPosition(position)
        val isButtonHovered = text
            .getStringAnnotations(offset, offset)
            .any { annotation -> annotation.tag == "copyButton" }

        return isButtonHovered
    }
    return false
}

/**
 * Panel where the user copies a link, opens it elsewhere and pastes the authorization token by
 * hand, as a fallback when normal sign-in fails.
 */
@Composable
private fun TroubleshootingCard(
    onTroubleshootEnd: () -> Unit
) {
    val jba = LocalAccountManager.current.jba

    val localDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()

    // Only the token value and the error flag use rememberSaveable, so they outlive recreation of
    // the composition; the other holders are reset.
    val authTokenState = rememberSaveable { mutableStateOf(TextFieldValue("")) }

    // While this is true, the spinner is shown and the Dismiss link is disabled.
    val isLoaderVisible = remember { mutableStateOf(false) }
    // Starts out null, so hover checks report false until the copy link text has been laid out.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    val hyperlinkColor = CrystalPalette.Blues.secondaryAccent.current
    val hyperlinkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current

    // This value is read when the annotated string below is built, so writing a new color here
    // makes the text rebuild with that span color.
    val hyperlinkColorState = remember { mutableStateOf(hyperlinkColor) }
    val pointerIconState = remember { mutableStateOf(PointerIcon.Default) }
    val copyButtonEnabled = remember { mutableStateOf(true) }

    // The style and the "copyButton" annotation are pushed before the label and popped after it.
    // Only "Copy link" is colored and hit-testable, and the rest of the sentence stays plain.
    val troubleshootText = buildAnnotatedString {
        pushStyle(SpanStyle(color = hyperlinkColorState.value))
        pushStringAnnotation("copyButton", "copyButton")

        append(i18n.tr("Copy link"))

        pop()
        pop()

        append(" ")
        append(i18n.tr("and open it in browser to get authorization token"))
    }

    // The three slots are wired to the same state: the label copies the link, the supplementary
    // slot leaves troubleshooting, and the input slot takes the token.
    Field(
        label = {
            CopyToClipboard(copyButtonEnabled.value, CopyLinkContent(
                troubleshootText,
                hyperlinkHoverColor,
                hyperlinkColor,
                jba,
                pointerIconState,
                textLayoutResult,
                hyperlinkColorState,
                copyButtonEnabled
            ))
        },
        supplementaryText = {
            Link(text = i18n.tr("Dismiss"), enabled = !isLoaderVisible.value) {
                onTroubleshootEnd()
            }
        },
        inputSlot = {
            val errorState = rememberSaveable { mutableStateOf(false) }

            val onValueChanged =
                remember(authTokenState, errorState, scope, jba, onTroubleshootEnd) {
                    { newTokenValue: TextFieldValue ->
                        if (newTokenValue.text != authTokenState.value.text) {
                            // A new text clears any earlier error. A change to the selection only
                            // keeps the same text, so it skips this block and sends no request.
                            errorState.value = false
                            // Blank or whitespace-only text starts no request. Every other text
                            // change starts one, so typing "ab" key by key starts two requests,
                            // one for "a" and one for "ab".
                            if (newTokenValue.text.isNotBlank()) {
                                // The loader is switched on before launching, so Dismiss is
                                // disabled at once.
                                isLoaderVisible.value = true
                                // rememberCoroutineScope is bound to this composition, so pending
                                // requests are cancelled when the card leaves the screen.
                                scope.launch {
                                    // The request is given the end callback and the error, loader
                                    // and token state holders instead of returning a value.
                                    requestAuthorization(
                                        jba,
                                        newTokenValue,
                                        onTroubleshootEnd,
                                        errorState,
                                        isLoaderVisible,
                                        authTokenState
                                    )
                                }
                            }
                        }
                        // The stored value is updated on every change, including cursor moves, so
                        // the field follows what the user typed.
                        authTokenState.value = newTokenValue
                    }
                }

            Input(
                value = authTokenState.value,
                modifier = Modifier.width(TextFieldDefaults.MinWidth),
                onValueChange = onValueChanged,
                placeholder = i18n.tr("Authorization token"),
                isError = errorState.value
            )

            FastFadeInOut(
                visible = isLoaderVisible.value,
                modifier = Modifier
                    .offset(x = 1.unit)
                    .fillMaxHeight()
                    .align(Alignment.CenterVertically),
            ) {
                // The spinner sits 1 unit after the input and is centred vertically in the row.
                loaderIconContent()
            }
        },
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(localDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(localDirection),
            bottom = 0.unit
        )
    )
}

/**
 * The JetBrains account card shows the troubleshooting panel only in the Troubleshooting state.
 * Otherwise it shows the box of three fading views, each tied to one state type.
 */
@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current

    AccordionSwitch(
        primaryContent = {
            val onTroubleshootEnd = remember(model) { AccountsTroubleshootEnd(model) }
            TroubleshootingCard(
                onTroubleshootEnd=onTroubleshootEnd
            )
        },
        secondaryContent = {
            Box(Modifier.fillMaxWidth()) {
                // The three views are stacked in one Box, so changing state cross-fades them in
                // place instead of moving the layout.
                FadeInOut(
                    state is SettingsViewState.JetBrainsAccount.LoggingIn,
                    content = LoggingInContent(model)
                )

                FadeInOut(
                    state is SettingsViewState.JetBrainsAccount.LoggedOut,
                    content = LoggedOutContent(model)
                )

                FadeInOut(
                    state is SettingsViewState.JetBrainsAccount.LoggedIn,
                    content = LoggedInContent(
                        state,
                        cardModifier,
                        i18n,
                        model
                    )
                )
            }
        },
        isPrimaryVisible = state is SettingsViewState.JetBrainsAccount.Troubleshooting
    )
}

/**
 * The Google account card maps each of the three states to a title and a matching button. Only
 * LoggedIn shows a name and an email, and the other two states are matched as single objects.
 */
@Composable
fun GoogleAccountCard(
    state: SettingsViewState.GoogleAccount,
    model: SettingsViewModel.Accounts
) {
    val i18n = LocalI18n.current
    val localDirection = LocalLayoutDirection.current

    // The subtitle is drawn only when the state is LoggedIn and has a non-null email. Otherwise
    // the subtitle is left empty.
    Card(
        titleSlot = {
            when (state) {
                is SettingsViewState.GoogleAccount.LoggedIn -> Text(state.fullName)
                SettingsViewState.GoogleAccount.LoggingIn -> Text("Logging in…")
                SettingsViewState.GoogleAccount.LoggedOut -> SecondaryText("JetBrains-team only integration with Google account")
            }
        },
        subtitleContent = {
            (state as? SettingsViewState.GoogleAccount.LoggedIn)?.email?.let {
                SecondaryText(text = it, modifier = Modifier.padding(bottom = 1.unit))
            }
        },
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(localDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(localDirection),
            bottom = 0.unit
        ),
        iconContent = accountCardIconContent(),
        buttonSlot = {
            when (state) {
                is SettingsViewState.GoogleAccount.LoggedIn -> {
                    Button(i18n.tr("Log out")) {
                        model.googleAccountProvider.logout()
                    }
                }

                SettingsViewState.GoogleAccount.LoggedOut -> {
                    // Login is started with SHOW_WINDOW as the landing action.
                    Button(i18n.tr("Log in")) {
                        model.googleAccountProvider.initiateLogin(
                            AuthLandingAction.SHOW_WINDOW
                        )
                    }
                }

                SettingsViewState.GoogleAccount.LoggingIn -> {
                    Button(i18n.tr("Cancel")) {
                        model.googleAccountProvider.cancelLogin()
                    }
                }
            }
        }
    )
}

/**
 * Enterprise member card. It draws nothing at all when the state has no account.
 */
@Composable
fun EnterpriseAccountCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    val localDirection = LocalLayoutDirection.current

    // An empty full name falls back to the account id, and that text is used as the title, the
    // avatar initials source and its content description.
    state.account?.let { account ->
        val fullName = account.fullName.ifEmpty { account.id }
        Card(
            titleSlot = { Text(fullName) },
            subtitleContent = {
                Column {
                    account.email?.let {
                        SecondaryText(text = it, modifier = Modifier.padding(bottom = 1.unit))
                    }
                    Row {
                        // The logo is optional. The spacer is added only with the logo, so the
                        // company link starts flush when there is no logo.
                        state.companyLogoUrl?.let { logo ->
                            ImageFromDataUrl(
                                imageUrl = DataUrl(logo),
                                modifier = Modifier.height(2.unit),
                                contentDescription = "Company logo"
                            )
                            Spacer(Modifier.width(1.unit))
                        }
                        // The company name links to the enterprise server URL.
                        Link(
                            state.companyName,
                            href = state.tbeServerUrl
                        )
                    }
                }
            },
            paddingValues = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(localDirection),
                top = 0.unit,
                end = DefaultFieldPaddings.calculateEndPadding(localDirection),
                bottom = 0.unit
            ),
            iconContent = {
                Avatar(
                    content = fullName,
                    contentDescription = fullName,
                    size = it
                )
            },
            buttonSlot = {
                if (state.showLeaveButton) {
                    Button(i18n.tr("Leave…"), onClick = onLeaveClick)
                }
            }
        )
    }
}

/**
 * Company card for an enterprise setup: the company name, its server URL shown as a link to
 * itself, and the logo as the icon. The logo becomes a DataUrl only when one is set; otherwise
 * null is passed to ImageFromDataUrl.
 */
@Composable
fun EnterpriseCompanyCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    val localDirection = LocalLayoutDirection.current

    Card(
        titleSlot = {
            Text(state.companyName)
        },
        subtitleContent = {
            Link(
                state.tbeServerUrl,
                href = state.tbeServerUrl
            )
        },
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(localDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(localDirection),
            bottom = 0.unit
        ),
        iconContent = {
            val avatar = state.companyLogoUrl?.let { DataUrl(it) }
            ImageFromDataUrl(avatar, Modifier.size(it))
        },
        buttonSlot = {
            if (state.showLeaveButton) {
                Button(i18n.tr("Leave…"), onClick = onLeaveClick)
            }

        }
    )
}
