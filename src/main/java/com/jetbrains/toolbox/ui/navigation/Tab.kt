package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n

val Tab.title: String
    @Composable get() {
        val i18n = LocalI18n.current
        // mark all tab names for translation extraction
        i18n.marktr("Tools")
        i18n.marktr("Projects")
        i18n.marktr("Services")
        // The tab's enum name is the translation key, so it must match a marked string.
        return i18n.tr(name)
    }

/**
 * The tab's name for titles and labels outside composition (the navigator's history).
 */
val Tab.localizedName: LocalizableString
    get() = when (this) {
        Tab.Tools -> trl("Tools")
        Tab.Projects -> trl("Projects")
        Tab.Services -> trl("Services")
    }
