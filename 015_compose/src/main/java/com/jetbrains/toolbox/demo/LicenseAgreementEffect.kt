/*
 * Subscribes to license-agreement requests from the window's application manager and opens the
 * license agreement screen for each one; the caller keeps the returned subscription.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

internal fun DisposableEffectScope.licenseAgreementEffect(
    window: ToolboxWindow,
    navigator: NavigatorImpl
): Subscription<ToolAndItem> = window.applicationManager.askToAcceptLicenseAgreement { item ->
    navigateToLicenseAgreement(item, navigator)
}
