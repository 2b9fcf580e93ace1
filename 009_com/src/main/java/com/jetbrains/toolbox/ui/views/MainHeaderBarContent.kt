/*
 * Builds the right-hand end of the main header bar, left to right: the update-check status, a
 * warning when the active account has expired, a what's-new icon with a tooltip, then the main
 * menu. The constructor only gathers dependencies, and invoke() does all the drawing. Account and
 * storage flows are read through collectAsState, so a change to either one recomposes the bar.
 * Each optional item adds its own 1-unit spacer before it, which keeps the gaps even whichever
 * items are shown.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.navigation.Navigator
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

private class MainHeaderBarContent(
    private val accountManager: AccountManager,
    private val selfUpdates: UpdateInfo,
    private val i18n: I18n,
    private val topAppBarTextStyle: TextStyle,
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val updateManager: UpdateManager,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.CenterEnd) {
            // Giving topAppBarTextStyle through LocalTextStyle makes any text in CheckingStatus
            // that uses the default style match the bar.
            CompositionLocalProvider(
                LocalTextStyle provides topAppBarTextStyle
            ) {
                CheckingStatus(
                    checkingForUpdatesStatus = checkForUpdatesState,
                    updateInfo = selfUpdates,
                    i18n = i18n,
                    updateManager = updateManager,
                    topAppBarTextStyle = topAppBarTextStyle,
                )
            }
        }

        // When there is no active account, the safe call yields null. The check below then fails
        // and no warning is drawn.
        val activeAccount = accountManager.jba.activeAccount.collectAsState().value
        if (activeAccount?.expired == true) {
            Spacer(Modifier.width(1.unit))
            JbaAuthenticationWarning(color = WARNING_TEXT_COLOR.dark)
        }

        val storageManager = LocalStorageManager.current
        // Storage is collected as state, so when the stored build number changes, the what's-new
        // check runs again on the next recomposition.
        val lastShownVersion = storageManager.storage.collectAsState().value.lastShownWhatsNewBuildNumber
        val item = selfUpdates.currentFeedItem
        // The item != null test smart-casts item to non-null, so item.version can be used below.
        if (shouldShowWhatsNewIcon(selfUpdates, item, lastShownVersion) && item != null) {
            Spacer(Modifier.width(1.unit))

            // The {{version}} placeholder is replaced with item.version. The same text serves as
            // both the tooltip label and the content title.
            val title = i18n.tr("What's new in version {{version}}", "version" to item.version)
            TooltipArea(title) {
                WhatsNewTooltipContent(
                    title = title,
                    statisticsManager = statisticsManager,
                    navigator = navigator,
                    item = item,
                    storageManager = storageManager,
                    selfUpdates = selfUpdates,
                )
            }
        }

        // The main menu is always drawn last, whatever the account or update state.
        Spacer(Modifier.width(1.unit))
        MainMenu()
    }
}
