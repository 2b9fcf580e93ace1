package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ToolAndItem
import navigation.NavigatorImpl
import navigation.Screen

internal suspend fun navigateToLicenseAgreement(item: ToolAndItem, navigator: NavigatorImpl) =
    navigator.navigate(Screen.LicenseAgreement(item))
