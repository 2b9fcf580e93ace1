/*
 * Lays out one account entry as a row with an avatar followed by a two-line text column, and sizes
 * each text line from the avatar size so the two lines together span the avatar's height.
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

// Draws the account dropdown item: an avatar beside the account's name and email.
// Falls back to the email when the account has no full name.
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    // The fallback runs only for an empty string, so a full name made of spaces is kept. The
    // resulting name also labels the avatar.
    val name = account.fullName.ifEmpty { email }
    // The single source of sizing: each text row below takes half of it, so 4 units gives two rows
    // of 2 units.
    val avatarSize = 4.unit
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(
            name,
            email = email,
            size = avatarSize
        )

        Spacer(Modifier.width(1.5.unit))

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            // Top alignment puts the name level with the avatar's top edge.
            Row(Modifier.height(avatarSize / 2), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // One line with an ellipsis stops a long name from overflowing the fixed-height
                // row.
                Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            // Bottom alignment keeps the email flush with the avatar's bottom edge.
            Row(Modifier.height(avatarSize / 2), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                SecondaryText(
                    email,
                    style = MaterialTheme.typography.body3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
