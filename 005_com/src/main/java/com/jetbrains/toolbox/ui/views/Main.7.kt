/*
 * Shows one account as a row with an avatar and a two-line text column, where each line is one
 * half of the avatar's height so both lines together match it. Both texts stay on one line and cut
 * off with an ellipsis.
 */
package com.jetbrains.toolbox.ui.views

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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

// The account dropdown item draws an avatar beside the account's name and email.
// An empty full name falls back to the email.

@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    // With an empty full name, both the avatar and the two text lines get the email.
    val name = account.fullName.ifEmpty { email }
    val avatarSize = 4.unit
    Row {
        Avatar(name, email = email, size = avatarSize)
        Spacer(modifier = Modifier.width(1.5.unit))
        Column {
            // Top alignment keeps the name against the avatar's upper edge.
            Row(modifier = Modifier.height(avatarSize / 2), verticalAlignment = Alignment.Top) {
                Text(name, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Bottom alignment keeps the smaller email text against the avatar's lower edge.
            Row(modifier = Modifier.height(avatarSize / 2), verticalAlignment = Alignment.Bottom) {
                SecondaryText(email, style = MaterialTheme.typography.body3, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
