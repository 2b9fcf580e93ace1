/*
 * Renders one account entry for a dropdown as a Compose row: an avatar, then a text column whose
 * two fixed-height lines split the avatar's height, so the name lines up with the avatar's top
 * edge and the email with its bottom edge.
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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

// Draws an account's avatar beside its name (or email when the name is empty) and email.
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val accountEmail = account.email
    val fullName = account.fullName
    // An empty full name falls back to the email, so both text lines then show the same address,
    // and the avatar is given that address as its name.
    val accountName = if (fullName.isEmpty()) accountEmail else fullName
    // Both the avatar and the text row heights are derived from this value, so changing it keeps
    // them aligned.
    val avatarSize = 4.unit
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Avatar(
            name = accountName,
            email = accountEmail,
            size = avatarSize,
        )

        Spacer(Modifier.width(1.5.unit))

        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Each row is half the avatar size, so 4 units splits into 2 and 2, and the column
            // matches the avatar's height.
            Row(
                modifier = Modifier.height(avatarSize / 2),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    accountName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The single-line, ellipsized text keeps a long email inside the fixed half height
            // instead of wrapping past the avatar.
            Row(
                modifier = Modifier.height(avatarSize / 2),
                verticalAlignment = Alignment.Bottom
            ) {
                SecondaryText(
                    accountEmail,
                    typographyStyle = MaterialTheme.typography.body3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
