/*
 * Renders account cards for a settings screen with Compose, choosing the card from a sealed
 * account state. AccountCard puts a troubleshooting panel in an accordion heading. It stacks
 * login-progress, logged-out and logged-in cards in one Box and fades between them. User actions
 * go out as callbacks to the view model, but the troubleshooting panel also calls the account
 * manager directly to log in with a pasted token. copyButtonHovered maps a pointer position onto
 * the tagged "Copy link" span so that only that span reacts to hover and press. Two enterprise
 * cards show company and account details, with an optional leave button.
 */
package com.jetbrains.toolbox.ui.views.settings.components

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.DataUrl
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
 * The accordion's expanded flag is false exactly when state is Troubleshooting; the three
 * FadeInOut children each test a different variant, so at most one is visible at a time.
 */
@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current

    AccordionSwitch(
        expanded = state !is SettingsViewState.JetBrainsAccount.Troubleshooting,
        heading = {
            TroubleshootingCard(
                onTroubleshootEnd = model::troubleshootEndAction
            )
        }
    ) {
        // TopStart alignment in a single Box makes the faded cards occupy the same spot, so an
        // outgoing and an incoming card overlap during the transition instead of stacking
        // vertically.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart)
        {
            FadeInOut(
                state is SettingsViewState.JetBrainsAccount.LoggingIn
            ) {
                AuthenticatingCard(
                    onTroubleshootRequest = model::troubleshootAction,
                    onLoginCancel = model::cancelLoginAction
                )
            }
            FadeInOut(
                state is SettingsViewState.JetBrainsAccount.LoggedOut
            ) {
                AnonymousCard(
                    onLogInClick = model::loginAction,
                    onCreateAccountClick = model::createAccountAction
                )
            }
            FadeInOut(
                state is SettingsViewState.JetBrainsAccount.LoggedIn
            ) {
                // The FadeInOut flag alone does not smart-cast state, so this check is needed
                // before reading fullName, email and avatarUrl; when state is any other variant
                // nothing is emitted here.
                if (state is SettingsViewState.JetBrainsAccount.LoggedIn) {
                    Card(
                        title = { Text(state.fullName) },
                        subtitle = { SecondaryText(state.email) },
                        modifier = cardModifier,
                        leadAvatar = { size ->
                            Avatar(
                                name = state.fullName,
                                url = state.avatarUrl,
                                size = size
                            )
                        },
                        actionButtons = {
                            Button(text = i18n.tr("Log out"), onClick = model::logoutAction)
                        }
                    )
                }
            }

        }
    }
}

/**
 * Shown for the LoggedOut state; both links only forward clicks to the callbacks supplied by
 * AccountCard.
 */
@Composable
private fun AnonymousCard(
    onLogInClick: () -> Unit,
    onCreateAccountClick: () -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    // Only the horizontal sides of DefaultFieldPaddings are kept and resolved against the current
    // layout direction, so start and end swap correctly in right-to-left layouts while top and
    // bottom are zero.
    Field(paddingValues = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 0.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.unit
    ),
        actions = {
            Row(
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
            ) {
                Link(
                    i18n.tr("Log in"),
                    bold = true,
                    onClick = onLogInClick
                )
                Spacer(Modifier.width(2.5.unit))
                Link(
                    i18n.tr("Create an account"),
                    url = "https://account.example/login",
                    onClick = onCreateAccountClick
                )
            }
        }, heading = {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(3.unit))
            {
                Text(
                    i18n.tr("You are not logged in to JetBrains Account")
                )
            }
        }
    )
}

/**
 * Shown while logging in; the troubleshoot link is the entry point that leads to the
 * Troubleshooting state through the view model, and cancel aborts the login.
 */
@Composable
private fun AuthenticatingCard(
    onTroubleshootRequest: () -> Unit,
    onLoginCancel: () -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current

    Field(paddingValues = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 0.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.unit
    ),
        actions = {
            Row(
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
            ) {
                Link(
                    i18n.tr("Troubleshoot…"),
                    onClick = onTroubleshootRequest
                )
                Spacer(Modifier.width(2.5.unit))
                Link(
                    i18n.tr("Cancel"),
                    onClick = onLoginCancel
                )
            }
        },
        heading = {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(3.unit))
            {
                Loader {
                    Text(i18n.tr("Loading"))
                }
            }
        })
}

/**
 * Holds all interaction state locally: the token field, a loading flag, the last text layout, and
 * the hover colour and cursor for the copy link.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
    val jba = LocalAccountManager.current.jba
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // Only the token text uses rememberSaveable, so it survives state restoration; the loading,
    // hover and copy flags start fresh whenever the card is recreated.
    var authTokenValue by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var isLoading by remember { mutableStateOf(false) }
    // Filled by onTextLayout; until the first layout it stays null and copyButtonHovered then
    // treats every pointer position as not hovered.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }

    val linkColor = CrystalPalette.Blues.secondaryAccent.current
    val linkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current

    var color by remember { mutableStateOf(linkColor) }
    var pointerIcon by remember { mutableStateOf(PointerIcon.Default) }
    // Set to false after the first successful copy and never set back in this function, so the
    // link copies at most once while this card stays in composition.
    var copyButtonEnabled by remember { mutableStateOf(true) }

    // Rebuilt on every recomposition, which is how a hover-driven change of color reaches the
    // drawn text. The style and the annotation are both pushed around the "Copy link" string only,
    // and the two pops close them, so the following sentence is neither coloured nor tagged; if
    // the translated string has 9 characters, offsets 0 to 8 carry the tag.
    val text = buildAnnotatedString {
        // This literal must match the tag tested in copyButtonHovered, or hover and press
        // detection never succeed.
        val annotationTag = "copyButton"
        val subString = i18n.tr("Copy link")

        pushStyle(SpanStyle(color = color))
        pushStringAnnotation(annotationTag, annotationTag)
        append(subString)
        pop()
        pop()

        append(" ")
        append(i18n.tr("and open it in browser to get authorization token"))
    }

    Field(paddingValues = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 0.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.unit
    ),
        description = {
            CopyToClipboard(copyButtonEnabled) { copy ->
                Text(
                    text,
                    modifier = Modifier
                        .pointerHoverIcon(pointerIcon)
                        .onPointerEvent(PointerEventType.Move) { event ->
                            // Highlight the "Copy link" part only while the pointer is over it
                            val hovered = copyButtonHovered(textLayout, text, event.changes.first().position)
                            // Recomputed on every move event, so leaving the span restores the
                            // normal colour and the default cursor.
                            color = if (hovered) linkHoverColor else linkColor
                            pointerIcon = if (hovered) PointerIcon.Hand else PointerIcon.Default
                        }
                        .onPointerEvent(PointerEventType.Press) { event ->
                            if (copyButtonEnabled && copyButtonHovered(textLayout, text, event.changes.first().position)) {
                                // Disabled before copying so that a second press cannot copy
                                // again, even during the same recomposition.
                                copyButtonEnabled = false
                                // copy is the callback supplied by CopyToClipboard; it receives
                                // the account manager's troubleshooting URL, not the visible link
                                // text.
                                copy(jba.troubleshootingUrl)
                            }
                        },
                    onTextLayout = { textLayout = it }
                )
            }
        },
        actions = {
            Link(
                i18n.tr("Dismiss"),
                enabled = !isLoading,
                onClick = { onTroubleshootEnd() }
            )
        },
        heading = {
            var fieldError by rememberSaveable { mutableStateOf(false) }
            Input(
                value = authTokenValue,
                modifier = Modifier.width(TextFieldDefaults.MinWidth),
                onValueChange = { newValue ->
                    if (newValue.text != authTokenValue.text) {
                        // Only a change of text, not of selection or cursor, clears the error and
                        // may start a login, so moving the caret never resubmits the token.
                        fieldError = false
                        // Blank text starts nothing; each distinct non-blank text launches its own
                        // attempt, so pasting a token starts one and typing it starts one per
                        // keystroke.
                        if (newValue.text.isNotBlank()) {
                            // Also disables the Dismiss link until the attempt finishes, so the
                            // panel cannot be closed while a login is running.
                            isLoading = true
                            // The scope comes from rememberCoroutineScope, so a pending attempt
                            // belongs to this card's composition and is cancelled if the card
                            // leaves it.
                            scope.launch {
                                // Uses newValue.text rather than authTokenValue because
                                // authTokenValue is only assigned at the end of this callback.
                                if (jba.logInWithToken(newValue.text)) {
                                    // On success the field is cleared before the troubleshooting
                                    // mode is ended through the callback.
                                    authTokenValue = TextFieldValue("")
                                    onTroubleshootEnd()
                                } else {
                                    // The error stays shown until the text changes again.
                                    fieldError = true
                                }
                                // Runs after both branches, so the spinner hides whether the login
                                // succeeded or failed.
                                isLoading = false
                            }
                        }
                    }
                    authTokenValue = newValue
                },
                label = i18n.tr("Authorization token"),
                isError = fieldError,
            )
            FastFadeInOut(
                visible = isLoading,
                modifier = Modifier
                    .offset(x = 1.unit)
                    .fillMaxHeight()
                    .align(Alignment.CenterVertically)
            ) {
                // The spinner sits next to the input, offset by one unit and vertically centred,
                // and is visible only while isLoading is true.
                Loader(size = 3.unit)
            }
        })
}

/**
 * Converts the pointer position to the nearest character offset of the laid-out text and reports
 * whether any "copyButton" annotation covers that offset.
 */
private fun copyButtonHovered(
    textLayoutResult: TextLayoutResult?,
    text: AnnotatedString,
    position: Offset
): Boolean {
    // Returns false before the first layout, since no position can be mapped without a layout
    // result.
    textLayoutResult ?: return false

    val offset = textLayoutResult.getOffsetForPosition(position)
    // A zero-length range at the hit offset selects only annotations at that character;
    // firstOrNull with the tag filter ignores any other annotation there.
    val copyButtonHovered = text.getStringAnnotations(offset, offset)
        .firstOrNull {
            it.tag == "copyButton"
        }

    return copyButtonHovered != null
}

/**
 * Shows the company name as title and the server URL as a link subtitle; the leave button is added
 * only when showLeaveButton is true.
 */
@Composable
fun EnterpriseCompanyCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    Card(
        title = { Text(state.companyName) },
        subtitle = { Link(state.tbeServerUrl, url = state.tbeServerUrl) },
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit
        ),
        leadAvatar = { size ->
            ImageFromDataUrl(
                url = state.companyLogoUrl?.let { DataUrl(it) },
                modifier = Modifier.size(size),
                contentDescription = null
            )
        },
        actionButtons =
        {
            if (state.showLeaveButton) {
                Button(text = i18n.tr("Leave…"), onClick = onLeaveClick)
            }
        }
    )
}

/**
 * Emits nothing at all when state.account is null; otherwise shows the account as title with the
 * company logo and name underneath.
 */
@Composable
fun EnterpriseAccountCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    state.account?.let { account ->
        val accountName = account.fullName.ifEmpty { account.id }
        Card(
            title = { Text(accountName) },
            subtitle = {
                Column {
                    // The email line and its one-unit bottom gap appear only when an email is
                    // present, so without one the company row moves up directly under the title.
                    account.email?.let {
                        SecondaryText(it, Modifier.padding(bottom = 1.unit))
                    }
                    Row {
                        val companyLogo = state.companyLogoUrl?.let { DataUrl(it) }
                        // The logo and its spacer are added together only when a logo URL exists,
                        // so without one the company link starts at the row's edge.
                        companyLogo?.let {
                            ImageFromDataUrl(
                                url = it,
                                modifier = Modifier.height(2.unit),
                                contentDescription = "Company logo"
                            )
                            Spacer(Modifier.width(1.unit))
                        }
                        Link(state.companyName, url = state.tbeServerUrl)
                    }
                }
            },
            paddingValues = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 0.unit,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = 0.unit
            ),
            leadAvatar = { size ->
                Avatar(
                    name = accountName,
                    contentDescription = accountName,
                    size = size
                )
            },
            actionButtons = {
                if (state.showLeaveButton) {
                    Button(text = i18n.tr("Leave…"), onClick = onLeaveClick)
                }
            }
        )
    }
}
