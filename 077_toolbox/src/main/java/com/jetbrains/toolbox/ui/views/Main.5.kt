/*
 * Renders one account as a row with an avatar beside two stacked text lines, the name above the
 * email. The avatar size and the column height come from one shared value.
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

// Draws one account's entry in the account dropdown: an avatar beside the
// account's name and email.
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    val fullName = account.fullName
    // Only an exactly empty full name falls back to the email, so a name of spaces is still shown
    // as is.
    val name = if (fullName == "") email else fullName
    // Both halves of this value size the text rows, so the two rows together match the avatar's
    // height.
    val maxHeight = 4.unit
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Avatar(
            name = name,
            id = email,
            size = maxHeight
        )
        Spacer(modifier = Modifier.width(1.5.unit))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top alignment here and bottom alignment in the next row push the name and email to
            // the avatar's upper and lower edges.
            Row(
                modifier = Modifier.height(maxHeight / 2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Limiting each line to one clipped line keeps long text inside its fixed
                // half-height row.
                Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(
                modifier = Modifier.height(maxHeight / 2),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                SecondaryText(email, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.body3)
            }
        }
    }
}
