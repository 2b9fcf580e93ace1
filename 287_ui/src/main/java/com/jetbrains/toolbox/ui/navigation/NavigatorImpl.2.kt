package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.settings.Tab

/**
 * Reading this without a provider throws.
 */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf<Navigator> { error("Navigator not set") }

/**
 * Avoids empty titles for states where a screen is reached without a dedicated
 * ScreenWithTitle. When screenWithTitle.title stays empty, the main screen falls
 * back to the currently selected settings tab, other screens to their own title.
 *
 * When the screen explicitly set a title/navigationTitle those values are preserved;
 * only truly empty fields are filled in.
 */
internal fun ScreenWithTitle.recoverEmptyTitle(selectedTab: Tab): ScreenWithTitle {
    val isTitleEmpty = title.rawValue().isEmpty()
    val isNavTitleEmpty = navigationTitle.rawValue().isEmpty()
    if (!isTitleEmpty && !isNavTitleEmpty) return this

    // On the main screen both fields are replaced by the tab name, even if only one of them was
    // empty.
    return if (screen is Screen.Main) {
        val tabTitle = selectedTab.localizedName
        copy(title = tabTitle, navigationTitle = tabTitle)
    } else {
        val requiredTitle = screen.getTitle()
        // Screens without a required title keep their empty fields.
        if (requiredTitle != null) {
            copy(
                title = if (isTitleEmpty) requiredTitle.title else title,
                navigationTitle = if (isNavTitleEmpty) requiredTitle.navigationTitle else navigationTitle,
            )
        } else this
    }
}

internal fun resetNavigatorExceptionHandler(navigator: Navigator): WindowExceptionHandler {
    return WindowExceptionHandler { exception ->
        navigator.navigate(Screen.Main)
        // Navigation to Main happens first, then the exception is rethrown so it still propagates
        // to the caller.
        throw exception
    }
}

@Composable
fun Navigator.composableBack(
    force: Boolean = false,
    generator: FusEnums.UIGenerator? = FusEnums.UIGenerator.MOUSE
) {
    // The Unit key makes back run once when this enters composition; recompositions do not repeat
    // it.
    LaunchedEffect(Unit) {
        this@composableBack.back(
            force = force,
            generatedBy = generator
        )
    }
}

@Composable
fun NavigateBackEffect(force: Boolean = false) {
    val navigator = LocalNavigator.current
    LaunchedEffect(Unit) {
        navigator.back(force = force)
    }
}
