/*
 * Renders one account entry for a dropdown: an avatar beside a two-line column with the account's
 * display name above its email, all sized from one shared height.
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
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    val fullName = account.fullName

    // When fullName is empty the email is used instead, so such an account shows its email on both
    // lines and the avatar is labelled with it.
    val displayedName = fullName.ifEmpty { email }
    // The avatar takes this full height and each text row takes half of it, so the two rows
    // together match the avatar: 4 units split into 2 and 2.
    val accountRitemHeight = 4.unit
    Row(verticalAlignment = Alignment.Top) {
        Avatar(displayedName, email = email, size = accountRitemHeight)

        Spacer(Modifier.width(1.5.unit))

        Column {
            // The top-aligned first row and the bottom-aligned second row pin the name to the
            // avatar's top edge and the email to its bottom edge.
            Row(modifier =  Modifier.height(accountRitemHeight / 2), verticalAlignment = Alignment.Top) {
                Text(
                    displayedName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(modifier =  Modifier.height(accountRitemHeight / 2), verticalAlignment = Alignment.Bottom) {
                // Limiting the email to one line with an ellipsis keeps a long address inside the
                // row's fixed half-height.
                SecondaryText(email, style = MaterialTheme.typography.body3, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
