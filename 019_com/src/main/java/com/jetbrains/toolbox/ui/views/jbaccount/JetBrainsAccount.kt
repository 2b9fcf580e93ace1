package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
internal fun JetBrainsAccount(model: JBAccountViewModel) {
    val state by model.state.collectAsState()
    val logInStatus = state.account
    if (logInStatus !is SettingsViewState.JetBrainsAccount.LoggedIn) {
        // Leave this view shortly after the account is no longer logged in
        val navigator = LocalNavigator.current
        // Keyed on the status, so a new non-logged-in status restarts the delay. If the account is
        // logged in again within 100 ms, this branch leaves composition, the effect is cancelled
        // and no navigation happens.
        LaunchedEffect(logInStatus) {
            delay(100)
            navigator.back()
        }
        // Returning here lets logInStatus be smart-cast to LoggedIn below.
        return
    }
    // Sections come out in the natural order of their keys. Entries keep their original order
    // within each section.
    val groupedInfoList = LicenseInfoViewEntity.all().groupBy { it.section }.toSortedMap()

    View(viewTitle = ViewTitle(
        title = "JetBrains Account".notr(),
        subtitle = "JetBrains Account".notr()
    ), contentPadding = PaddingValues(0.unit)) {
        ScrollableColumn(
            padding = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit),
        ) {
            JetBrainsAccountScrollContent(
                groupedInfoList,
                logInStatus,
                state
            )
        }
    }
}

@Composable
fun JBLicenseSection(
    title: String,
    accessibleTitle: String,
    licenses: List<LicenseInfoViewEntity>
) {
    SectionIsland {
        CollapsibleColumn(
            title = { JBLicenseSectionHeader(title) },
            accessibleTitle = accessibleTitle,
            isExpanded = false,
            onExpandedChange = {}
        ) {
            JBLicenseSectionBody(licenses)
        }
    }
}
