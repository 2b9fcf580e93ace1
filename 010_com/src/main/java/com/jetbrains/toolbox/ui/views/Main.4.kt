/*
 * Renders a single account entry in Compose: an avatar sits beside a column of two one-line text
 * rows whose combined height equals the avatar's.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

// Draws one account row: an avatar, the display name and the email address.
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    // Falls back to the email only when fullName is an empty string, so a whitespace-only name is
    // still shown as the display name.
    val displayName = account.fullName.takeIf(String::isNotEmpty) ?: email
    // This size also sets the text layout: each text row gets avatarSize / 2, so the two rows
    // together span exactly the avatar's 4 units.
    val avatarSize = 4.unit
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Avatar(name = displayName, email = email, size = avatarSize)
        Spacer(Modifier.width(1.5.unit))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Name and email each take half of the avatar's height
            Row(
                Modifier.height(avatarSize / 2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The name is clipped to one line with an ellipsis, so it stays within its fixed
                // half height.
                Text(displayName, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Bottom alignment pushes the email to the lower edge of its half, so it lines up with
            // the avatar's bottom edge.
            Row(
                Modifier.height(avatarSize / 2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                SecondaryText(email, style = MaterialTheme.typography.body3, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
