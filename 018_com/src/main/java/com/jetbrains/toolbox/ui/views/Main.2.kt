/*
 * Builds the header of the narrow main layout from services read out of composition locals. The
 * enterprise config, auth state and active account are collected as Compose state, so the header
 * recomposes whenever any of them emits. A logo and a right-aligned action row are drawn in every
 * case. A details block below them is drawn only when the current config carries a machine config.
 * Both parts are drawn by narrowMainHeaderActions and narrowMainHeaderDetails.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

// Top bar for the narrow layout: the logo and action row, followed by the machine
// details when an enterprise machine config is present.
@Composable
fun NarrowMainHeader(
    selfUpdateViewModel: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel
) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val i18n = LocalI18n.current
    val gateway = LocalGatewayIntegration.current
    // The by delegate unwraps the value, so every read of enterpriseConfig below is tracked.
    // authState and activeAccount are kept as State objects and passed on unread, so their values
    // are read inside narrowMainHeaderDetails.
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    val enterprise = accountManager.enterprise
    val authState = enterprise.authState.collectAsState()
    val activeAccount = enterprise.activeAccount.collectAsState()
    // Without an enterprise config the bar gets a fixed height
    val headerModifier = if (enterpriseConfig == null) {
        Modifier.height(6.unit)
    } else {
        // With a config present, this modifier adds no height constraint of its own, leaving room
        // for the details rows.
        Modifier
    }
    // A transparent background, zero elevation and empty content padding mean the bar draws no
    // surface or shadow. The inner row's horizontal padding of 2.unit then sets the side insets.
    TopAppBar(
        backgroundColor = Color.Transparent,
        contentColor = LocalContentColor.current,
        elevation = 0.unit,
        contentPadding = PaddingValues(),
        modifier = headerModifier
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.padding(horizontal = 2.unit).fillMaxWidth()
            ) {
                AppLogoImage()
                // weight(1f) makes this row take all the width left after the logo, so
                // Arrangement.End pushes the actions to the right edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.weight(1f)
                ) {
                    // Providing 1.0f replaces whatever content alpha is in effect here, so the
                    // actions render at full opacity.
                    CompositionLocalProvider(LocalContentAlpha provides 1.0f) {
                        narrowMainHeaderActions(gateway, providerSelectorViewModel, selfUpdateViewModel, i18n)
                    }
                }
            }
            // The safe call means a null config and a config without a machine config both skip
            // the details. The local val lets it be smart-cast to non-null.
            val machineConfig = enterpriseConfig?.machineConfig
            if (machineConfig != null) {
                // body3 becomes the default text style for everything the details block renders.
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
                    narrowMainHeaderDetails(
                        activeAccount,
                        i18n,
                        machineConfig,
                        authState,
                        uriHandler,
                        enterprise,
                        enterpriseConfig
                    )
                }
            }
        }
    }
}
