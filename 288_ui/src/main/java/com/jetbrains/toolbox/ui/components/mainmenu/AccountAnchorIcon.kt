/*
 * Picks the icon that stands for an account from its Account subtype. A settings icon is shown
 * while the JetBrains account is anonymous or still signing in, and a seeded avatar for a
 * signed-in JetBrains account. Enterprise accounts get a company logo or avatar, and an expired
 * one without a company name gets a yellow warning. CompanyIcon draws the logo from a data URI
 * when one exists, and otherwise an avatar built from the name.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AccountAnchorIcon(account: Account, size: Dp, settingsTint: Color = Color.Unspecified) {
    when (account) {
        is Account.JetBrainsAnonymous,
        is Account.JetBrainsAuthenticating,
            -> Icon(
            GenericImageKeys.settings,
            size = size,
            tint = settingsTint
        )

        is Account.JetBrains -> {
            Avatar(
                fullName = account.name,
                seed = account.email,
                size = size
            )
        }

        is Account.Enterprise -> {
            // The seed is the user's own name rather than the default company name.
            CompanyIcon(
                logoUrl = account.companyLogoUrl,
                size = size,
                name = account.companyName,
                seed = account.name
            )
        }

        is Account.EnterpriseAuthenticating -> {
            // Seed is left at its default, so the company name serves as both the label and the
            // seed.
            CompanyIcon(
                account.companyLogoUrl,
                size,
                account.companyName
            )
        }

        is Account.ExpiredEnterprise -> {
            // An expired account may lack a company name. Without a name, a yellow warning is
            // shown even when a logo URL is present.
            account.companyName?.let { CompanyIcon(account.companyLogoUrl, size, it) }
                ?: Icon(
                    key = GenericImageKeys.warning,
                    size = size,
                    tint = CrystalPalette.Statuses.yellow.current
                )
        }
    }
}

/**
 * Seed defaults to name, so callers that omit it get an avatar seeded by the same text it shows.
 */
@Composable
fun CompanyIcon(
    logoUrl: DataUri?,
    size: Dp,
    name: String,
    seed: String? = name
) {
    if (logoUrl == null) {
        Avatar(
            fullName = name,
            seed = seed,
            size = size,
        )
    } else
        ImageFromDataUrl(
            url = logoUrl,
            modifier = Modifier.size(size)
        )
}
