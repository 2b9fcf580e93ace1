/*
 * Renders one account entry for a dropdown: an avatar and, beside it, a column with the display
 * name above the email, each cut to one line with an ellipsis.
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

@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    // If fullName is empty, the email appears on both lines and is also passed to the avatar as
    // its name.
    val fullName = account.fullName.ifEmpty { email }
    val avatarSize = 4.unit

    Row {
        Avatar(name = fullName,
            email = email,
            size = avatarSize,
        )
        Spacer(Modifier.width(1.5.unit))
        Column {
            // Each text row is half the avatar height, so a 4-unit avatar gives two 2-unit rows.
            // Top alignment here and bottom alignment below pin the two lines to the avatar's
            // edges.
            Row(modifier = Modifier.height(avatarSize / 2), verticalAlignment = Alignment.Top) {
                Text(text = fullName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1)
            }
            Row(modifier = Modifier.height(avatarSize / 2), verticalAlignment = Alignment.Bottom) {
                SecondaryText(text = email,
                    style = MaterialTheme.typography.body3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1)
            }
        }
    }
}
