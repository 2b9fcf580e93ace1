/*
 * Builds the account section of the settings screen: a JetBrains Account card that fades between
 * logged-out, logging-in and logged-in headers, a troubleshooting panel for entering an
 * authorization token by hand, and cards for an enterprise account and its company. AccountCard
 * picks the header layer from the concrete SettingsViewState.JetBrainsAccount subtype and forwards
 * model callbacks to it. TroubleshootingCard keeps the token text, loader and error flags in
 * Compose state. When the user types or pastes a non-blank token, it launches
 * submitAuthorizationToken, which reports back through callbacks that write those same flags.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LINK_HOVER_COLOR
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch

/**
 * Logged-out header. Start and end padding keep the default field insets, while top and bottom are
 * zeroed so the card sits flush in the accordion header.
 */
@Composable
internal fun AnonymousCard(onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
    // The layout direction is needed to resolve the start and end padding, so the insets are
    // mirrored in right-to-left locales.
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit
        ),
        action = {
            Row {
                Link(i18n.tr("Log in"), onClick = onLogInClick, default = true)
                Spacer(Modifier.width(2.5.unit))
                Link(i18n.tr("Create an account"), onClick = onCreateAccountClick, url = "https://account.jetbrains.com/login")
            }
        },
        description = {
            Row(modifier = Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
                Text(i18n.tr("You are not logged in to JetBrains Account"))
            }
        }
    )
}

/**
 * Header shown while the browser login is pending. It uses the same padding and the same 3-unit
 * minimum description height as AnonymousCard, so the row keeps its height when one card replaces
 * the other.
 */
@Composable
internal fun AuthenticatingCard(onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit
        ),
        action = {
            Row {
                Link(i18n.tr("Troubleshoot…"), onClick = onTroubleshootRequest)
                Spacer(Modifier.width(2.5.unit))
                Link(i18n.tr("Cancel"), onClick = onLoginCancel)
            }
        },
        description = {
            Row(modifier = Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
                Loader(i18n.tr("Waiting for login in the default browser…"))
            }
        }
    )
}

/**
 * Manual token entry panel. The user copies a link, opens it in a browser and pastes the token
 * back into the field. Typing a non-blank token starts submission right away, so there is no
 * separate submit button.
 */
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
    val accountManager = LocalAccountManager.current
    val jbaProvider = accountManager.jba

    val layoutDirection = LocalLayoutDirection.current

    val i18n = LocalI18n.current

    val scope = rememberCoroutineScope()

    // This is rememberSaveable rather than remember, so the typed token survives saved-state
    // restoration. The other flags below start fresh.
    var textState by rememberSaveable { mutableStateOf(TextFieldValue("")) }

    // This flag is true while a submission is in flight. It disables Dismiss and fades in the
    // Loader next to the input.
    var loaderState by remember { mutableStateOf(false) }
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val linkColor = MaterialTheme.colors.secondary
    val linkHoverColor = LINK_HOVER_COLOR.current
    var color by remember { mutableStateOf(linkColor) }
    var cursor by remember { mutableStateOf(PointerIcon.Default) }
    var copyButtonEnabledState by remember {
        mutableStateOf(true)
    }

    // The text is rebuilt on every recomposition, so it picks up the current hover color. The
    // first pop closes the annotation and the second closes the color style, which leaves the
    // trailing sentence unstyled and untagged.
    val text = buildAnnotatedString {
        pushStyle(SpanStyle(color = color))
        // The tagged span is what copyButtonHovered looks for
        pushStringAnnotation("copyButton", "copyButton")
        append(i18n.tr("Copy link"))
        pop()
        pop()
        append(" ")
        append(i18n.tr("and open it in browser to get authorization token"))
    }


    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit
        ),
        control = {
            CopyToClipboard(copyButtonEnabledState) {
                // The hover color, cursor and layout state are passed down by value together with
                // the account provider that the copied link is built for.
                TroubleshootingLink(
                    text,
                    cursor,
                    layoutResult,
                    color,
                    linkHoverColor,
                    copyButtonEnabledState,
                    linkColor,
                    jbaProvider
                )
            }
        },
        action = {
            LinkButton(
                i18n.tr("Dismiss"),
                onClick = onTroubleshootEnd,
                enabled = !loaderState
            )
        },
        description = {
            var errorState by rememberSaveable { mutableStateOf(false) }
            Input(
                textState,
                onValueChange = { newTextState: TextFieldValue ->
                    if (newTextState.text != textState.text) {
                        // Any real text change clears a previous error, even before a new
                        // submission starts.
                        errorState = false
                        // Submission runs only when the text itself changed and is not blank. A
                        // cursor move or selection change keeps the same text and is skipped, and
                        // clearing the field just resets the error.
                        if (newTextState.text.isNotBlank()) {
                            loaderState = true
                            // The coroutine uses the composition's scope, so a pending submission
                            // is cancelled if the card leaves the composition.
                            scope.launch {
                                // The three lambdas let the submission set the error flag, stop
                                // the loader and replace the field text. This assignment runs
                                // first, so a later callback can overwrite the typed value.
                                submitAuthorizationToken(
                                    jbaProvider,
                                    newTextState,
                                    onTroubleshootEnd,
                                    { error -> errorState = error },
                                    { loading -> loaderState = loading },
                                    { text -> textState = text }
                                )
                            }
                        }
                    }
                    textState = newTextState
                },
                modifier = Modifier.width(TextFieldDefaults.MinWidth),
                placeholder = i18n.tr("Authorization token"),
                isError = errorState
            )
            FastFadeInOut(
                loaderState,
                modifier = Modifier.offset(x = 1.unit)
                    .fillMaxHeight()
                    .align(alignment = Alignment.CenterVertically)
            ) {
                // The loader fades in only while loaderState is true and is offset one unit past
                // the input field.
                Loader()
            }
        }
    )
}

/**
 * Tells whether a pointer position falls on the "Copy link" span. The position is mapped to a
 * character offset through the text layout, and that offset is checked for a "copyButton"
 * annotation. For example, an offset inside "Copy link" returns true, and an offset in the
 * trailing sentence returns false. A null layout result (no layout yet) always gives false.
 */
private fun copyButtonHovered(
    textLayoutResult: TextLayoutResult?,
    text: AnnotatedString,
    globalPosition: Offset
): Boolean =
    textLayoutResult?.let {
        val currentOffset = it.getOffsetForPosition(globalPosition)
        val result = text.getStringAnnotations(currentOffset, currentOffset)
            .firstOrNull { range -> range.tag == "copyButton" } != null
        result
    } ?: false

/**
 * The accordion is built with expanded set to false exactly when the state is Troubleshooting, and
 * its details content is the troubleshooting panel, whose Dismiss calls model.onTroubleshootEnd.
 */
@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    AccordionSwitch(
        expanded = state !is SettingsViewState.JetBrainsAccount.Troubleshooting,
        detailsContent = { TroubleshootingCard(model::onTroubleshootEnd) },
        header = {
            Box(modifier = Modifier.fillMaxWidth()) {

                // The three layers are stacked in one Box, so a state change cross-fades the old
                // header out and the new one in at the same place. Each layer is visible only when
                // the state is of its own subtype.
                FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggingIn, content = { LoggingInContent(model) })

                FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedOut, content = { LoggedOutContent(model) })

                FadeInOut(
                    state is SettingsViewState.JetBrainsAccount.LoggedIn,
                    content = { LoggedInContent(state, model = model, modifier = cardModifier, i18n = i18n) })

            }
        }
    )
}

/**
 * Nothing is rendered when the enterprise state has no account. The displayed name falls back to
 * the account id when fullName is empty.
 */
@Composable
fun EnterpriseAccountCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
    val i18n = LocalI18n.current

    state.account?.run {
        val name = fullName.ifEmpty { id }

        Card(
            header = {
                Text(text = name)
            },
            subHeader = {
                Column {
                    // The email line is optional and is left out entirely when email is null.
                    email?.let {
                        SecondaryText(text = it, modifier = Modifier.padding(bottom = 1.unit))
                    }
                    Row {
                        // The logo and its spacer appear only when a logo URL is present, so
                        // without one the company link starts flush left.
                        state.companyLogoUrl
                            ?.let {
                                ImageFromDataUrl(
                                    dataUrl = DataUrl(it),
                                    description = "Company logo",
                                    modifier = Modifier.height(2.unit)
                                )
                                Spacer(modifier = Modifier.width(1.unit))
                            }

                        // The company name links to the enterprise server URL.
                        Link(text = state.companyName, url = state.tbeServerUrl)
                    }
                }
            },
            icon = {
                Avatar(name = name, contentDescription = name)
            },
            action = {
                if (state.showLeaveButton)
                    Button(i18n.tr("Leave…"), onClick = onLeaveClick)
            }
        )
    }
}

/**
 * Unlike EnterpriseAccountCard, this card always renders. A missing logo URL is passed as a null
 * dataUrl, and the Leave button appears only when showLeaveButton is set.
 */
@Composable
fun EnterpriseCompanyCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
    val i18n = LocalI18n.current
    Card(
        header = {
            Text(text = state.companyName)
        },
        subHeader = {
            Link(text = state.tbeServerUrl, url = state.tbeServerUrl)
        },
        icon = {
            val dataUrl = state.companyLogoUrl?.let { DataUrl(it) }
            ImageFromDataUrl(
                dataUrl = dataUrl,
                description = "Company logo",
                modifier = Modifier.height(2.unit)
            )
        },
        action = {
            if (state.showLeaveButton)
                Button(i18n.tr("Leave…"), onClick = onLeaveClick)
        }
    )
}
