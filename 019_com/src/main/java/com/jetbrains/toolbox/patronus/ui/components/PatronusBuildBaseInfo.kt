/*
 * Renders one labelled build property as two sibling elements, a key and then its value, so the
 * caller's layout decides how they sit together. The key is always one line that ends in an
 * ellipsis when too long. When a link is given, the value becomes a right-aligned Link with an
 * external-link icon. Otherwise it is plain one-line text.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign.Companion.Right
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.ExternalLinkIcon
import org.jetbrains.crystal.Link
import androidx.compose.material.Text
import org.jetbrains.crystal.theme.CrystalTypography

@Composable
internal fun PatronusBuildBaseInfo(
    propertyKey: String,
    propertyValue: String,
    link: String?
) {
    Text(
        text = propertyKey,
        style = CrystalTypography.Property.DefaultKey,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    // A null link selects the plain-text branch below; any non-null string, even an empty one,
    // takes the Link branch.
    if (link != null) {
        Link(
            icon = { ExternalLinkIcon() },
            link = link,
            text = {
                Text(
                    text = propertyValue,
                    style = CrystalTypography.Property.DefaultValue,
                )
            },
            textAlign = Right,
        )
    } else {
        // Without a link, the value follows the same one-line ellipsis rule as the key, while the
        // linked value above sets no line limit and may wrap.
        Text(
            text = propertyValue,
            style = CrystalTypography.Property.DefaultValue,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
