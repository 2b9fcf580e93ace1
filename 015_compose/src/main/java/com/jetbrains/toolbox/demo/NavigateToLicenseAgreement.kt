/*
 * Suspends while the navigator moves to a license agreement screen built around the given tool and
 * item.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

internal suspend fun navigateToLicenseAgreement(item: ToolAndItem, navigator: NavigatorImpl) =
    navigator.navigate(Screen.LicenseAgreement(item))
