/*
 * Lays out one account entry so that the avatar's height is split between a name line and an email
 * line, keeping the text block level with the avatar.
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

// Draws one dropdown entry for an account: an avatar beside a two-line block
// holding the display name and the email address.
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
  val email = account.email
  val fullName = account.fullName
  // An empty full name falls back to the email, so an account with no full name shows the email on
  // both lines and passes it to the avatar as the name too.
  val name = if (fullName.isEmpty()) email else fullName
  // Each text row below is given half of this size, so the two rows together match the avatar's
  // height.
  val avatarSize = 4.unit
  Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Avatar(name = name, email = email, size = avatarSize)
    Spacer(modifier = Modifier.width(1.5.unit))
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(modifier = Modifier.height(avatarSize / 2), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // One line with an ellipsis keeps a long name from wrapping past its fixed-height row.
        Text(text = name, overflow = TextOverflow.Ellipsis, maxLines = 1)
      }
      // Bottom alignment pushes the email to the lower edge, in line with the avatar's bottom.
      Row(modifier = Modifier.height(avatarSize / 2), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        SecondaryText(text = email, style = MaterialTheme.typography.body3, overflow = TextOverflow.Ellipsis, maxLines = 1)
      }
    }
  }
}
