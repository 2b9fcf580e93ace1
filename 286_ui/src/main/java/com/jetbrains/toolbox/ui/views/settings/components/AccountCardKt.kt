/*
 * Renders three account cards for the settings screen: a signed-in Google account, an enterprise
 * user account and an enterprise company membership. Each composable reads the localizer and
 * layout direction from composition locals and builds paddings that keep only the horizontal
 * sides. It then fills the same Card slots: a one-line title, a one-line secondary line, an icon
 * or avatar drawn at the size Card passes in, and an action area with text and a button. The
 * Google card calls the view model directly to sign out. Both enterprise cards hand the leave
 * action to their caller through onLeaveClick.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

@Composable
fun GoogleAccountCard(
    state: SettingsViewState.GoogleAccount,
    model: SettingsViewModel.Accounts
) {
    val i18n = LocalI18n.current
    // Needed because the start and end padding of DefaultFieldPaddings are resolved against the
    // current direction, so in a right-to-left layout the start padding lands on the right edge.
    val layoutDirection = LocalLayoutDirection.current
    // Only the horizontal field paddings are kept; the card has no vertical padding
    val contentPaddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 0.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.unit
    )

    Card(
        {
            // A null name falls back to the email, so an account without a name shows its email
            // both here and on the second line.
            Text(
                text = state.name ?: state.email,
                style = Fleet.typography.subtitle,
                color = Fleet.colors.defaultTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        {
            // Only the email and the installation count are wrapped for selection, so the user can
            // copy them but not the title.
            SelectionContainer {
                Text(
                    text = state.email,
                    style = Fleet.typography.secondary,
                    color = Fleet.colors.secondaryTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        },
        contentPaddings = contentPaddings,
        contentScale = { size ->
            GoogleIcon(size = size)
        },
        actionContent = {
            SelectionContainer {
                // The same key is given for both the singular and the plural message, and
                // installationCount is passed twice: once as the count that picks the plural form
                // and once as the value for the text.
                Text(
                    text = i18n.ngettext(
                        "settings.accounts.installationsCount",
                        "settings.accounts.installationsCount",
                        state.installationCount,
                        state.installationCount
                    ),
                    style = Fleet.typography.secondary,
                    color = Fleet.colors.secondaryTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
            }
            SecondaryButton(
                i18n.pgettext("settings.accounts.google.card", "Sign out"),
                {
                    // Sign-out goes straight to the view model, with no confirmation step in this
                    // composable.
                    model.signOutFromGoogle()
                },
                Modifier.fillMaxWidth().defaultMinSize(minWidth = 150.dp)
            )
        }
    )
}

/**
 * Card for an enterprise user account. It draws nothing at all when the state holds no account.
 */
@Composable
fun EnterpriseAccountCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current

    // Returning here means Card is never emitted, so a missing account removes the card from the
    // layout rather than showing empty lines.
    val account = state.account ?: return
    // An empty fullName falls back to the id, and that single value feeds both the title and the
    // avatar. For example, an empty fullName with id "u42" shows "u42" in both places.
    val name = account.fullName.ifEmpty { account.id }
    val contentPaddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 0.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.unit,
    )

    Card(
        {
            Text(
                text = name,
                style = Fleet.typography.subtitle,
                color = Fleet.colors.defaultTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        {
            // Unlike the Google card's email, the id line is not selectable.
            Text(
                text = account.id,
                style = Fleet.typography.secondary,
                color = Fleet.colors.secondaryTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        contentPaddings = contentPaddings,
        contentScale = {
            AccountAvatar(
                accountName = name,
                size = it
            )
        },
        actionContent = {
            val message = if (state.canJoinOrCreateCompany) {
                // When canJoinOrCreateCompany is true, this text says the account can be left, and
                // the Leave button below is shown under the same flag.
                i18n.pgettext(
                    "settings.accounts.enterprise.card",
                    "You are under your enterprise account, the license server will\nbe used until you manually leave this account"
                )
            } else {
                // When canJoinOrCreateCompany is false, the text explains that switching is not
                // allowed, and no button is rendered.
                i18n.pgettext(
                    "settings.accounts.enterprise.card",
                    "You are under your user account. Your enterprise doesn’t allow the switching of this account. You need to\ninstall Toolbox App again to switch."
                )
            }
            SelectionContainer {
                // There is no maxLines or overflow here, so the message keeps its embedded line
                // break and wraps in full instead of being cut to one line.
                Text(
                    text = message,
                    style = Fleet.typography.secondary,
                    color = Fleet.colors.secondaryTextColor,
                    modifier = Modifier.padding(bottom = 9.dp)
                )
            }
            if (state.canJoinOrCreateCompany) {
                SecondaryButton(
                    i18n.pgettext("settings.accounts.enterprise.card", "Leave account"),
                    {
                        // Leaving is delegated to the caller; this card holds no reference to a
                        // model.
                        onLeaveClick()
                    },
                    Modifier.fillMaxWidth().defaultMinSize(minWidth = 150.dp)
                )
            }
        }
    )
}

/**
 * Card for a company membership, built from the same Enterprise state. It is titled and drawn with
 * companyName and, unlike EnterpriseAccountCard, is still rendered when account is null.
 */
@Composable
fun EnterpriseCompanyCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current

    val contentPaddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 0.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.unit,
    )

    Card(
        {
            Text(
                text = state.companyName,
                style = Fleet.typography.subtitle,
                color = Fleet.colors.defaultTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        {
            // A null account gives an empty secondary line rather than hiding the card.
            Text(
                text = state.account?.id.orEmpty(),
                style = Fleet.typography.secondary,
                color = Fleet.colors.secondaryTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        contentPaddings = contentPaddings,
        contentScale = { size ->
            AccountAvatar(
                accountName = state.companyName,
                size = size
            )
        },
        actionContent = {
            SelectionContainer {
                // Style and color come from TextType.Secondary rather than explicit values, and
                // softWrap lets the long multi-paragraph notice wrap across lines.
                Text(
                    text = i18n.pgettext(
                        "settings.accounts.enterprise.join",
                        "You are under your enterprise account, you were invited\nas your domain belongs to this company\n\n(Your enterprise does not allow to switch between accounts,\nyou must leave the main account to switch, leaving this account\nmeans logging out and using Toolbox App with another account\nthough it won’t affect already installed tools, licenses or settings until\nthey are manually removed.)"
                    ),
                    type = TextType.Secondary,
                    softWrap = true,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            SecondaryButton(
                i18n.pgettext("settings.accounts.enterprise.join", "Leave company"),
                {
                    // This button gets only a 150dp minimum width, while the buttons on the other
                    // two cards also fill the available width.
                    onLeaveClick()
                },
                Modifier.defaultMinSize(minWidth = 150.dp)
            )
        }
    )
}
