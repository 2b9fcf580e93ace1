/*
 * Defines the two welcome-screen tabs; each exposes its enum name as the tab id and pairs it with
 * its localized title as a TabModel.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.page.components.TabModel

enum class WelcomeScreenTab(private val title: LocalizableString) {
    MY_COURSES(trl("My courses")),
    RECOMMENDED(trl("Recommended"));

    val id get() = name
    val tabModel get() = TabModel(id, title)
}
