/*
 * Renders the JetBrains account screen from the view model's state flow. If the account is not
 * logged in, it shows nothing and navigates back after a short delay. Otherwise it groups all
 * license entities by section, orders the sections, and shows a scrollable view. That view holds
 * the account card and then one collapsible section per group. Each section holds its own expanded
 * flag and lists one card per license.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.i18n.notr
import androidx.compose.material.Text
import com.jetbrains.toolbox.tools.model.licensing.JBLicenseSection as LicenseSection
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewState
import org.jetbrains.crystal.layout.VSpacer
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
    // collectAsState makes this composable recompose on each emission, so a logout seen later
    // still reaches the check below.
    val state by model.state.collectAsState()
    val logInStatus = state.account
    if (logInStatus !is SettingsViewState.JetBrainsAccount.LoggedIn) {
        // Leave this view shortly after the account is no longer logged in
        val navigator = LocalNavigator.current
        // Keyed on logInStatus, so a different non-logged-in status cancels the pending wait and
        // restarts the 100 ms delay before back().
        LaunchedEffect(logInStatus) {
            delay(100)
            navigator.back()
        }
        // The early return is what lets logInStatus be smart-cast to LoggedIn further down.
        return
    }
    // groupBy keeps each section's entities in the order all() returns them, and toSortedMap
    // orders the sections by their natural ordering. Sections with no entities get no entry, and
    // this runs on every recomposition.
    val groupedInfoList = LicenseInfoViewEntity.all().groupBy { it.section }.toSortedMap()

    View(viewTitle = ViewTitle(
        title = "JetBrains Account".notr(),
        navigationTitle = "JetBrains Account".notr()
    ), contentPaddings = PaddingValues(0.unit)) {
        ScrollableColumn(
            contentPadding = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit),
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
        // Starts collapsed; the header toggles it.
        var expanded by remember { mutableStateOf(false) }
        // The remembered flag belongs to this section's place in composition, so sections toggle
        // independently and reopen collapsed if removed and re-added.
        CollapsibleColumn(
            titleContent = { JBLicenseSectionHeader(title) },
            accessibleContent = accessibleTitle,
            expanded = expanded,
            onHeaderClick = { expanded = !expanded }
        ) {
            JBLicenseSectionBody(licenses)
        }
    }
}

/**
 * The account screen's scrolled content: the signed-in account's card, then one collapsible section per kind of license.
 */
@Composable
private fun JetBrainsAccountScrollContent(
    groupedInfoList: Map<LicenseSection, List<LicenseInfoViewEntity>>,
    account: SettingsViewState.JetBrainsAccount.LoggedIn,
    state: JBAccountViewState,
) {
    val i18n = LocalI18n.current
    JBAccountStaticCard(account, state.licenseUrl)
    // One spacer and section per map entry, so a kind of license with no entities shows nothing.
    groupedInfoList.forEach { (section, licenses) ->
        VSpacer(1.unit)
        // The when has no else branch, so each new section value needs its own title here.
        val title = when (section) {
            LicenseSection.PRODUCT -> i18n.tr("Products")
            LicenseSection.SUBSCRIPTION -> i18n.tr("Subscriptions")
            LicenseSection.SERVICE -> i18n.tr("Services")
            LicenseSection.FALLBACK -> i18n.tr("Fallback licenses")
        }
        // The translated title serves as both the visible header and the accessible content.
        JBLicenseSection(title, title, licenses)
    }
}

@Composable
private fun JBLicenseSectionHeader(title: String) {
    Text(title)
}

/** One card per license, in the order given. */
@Composable
private fun JBLicenseSectionBody(licenses: List<LicenseInfoViewEntity>) {
    licenses.forEach { JBLicenseCard(it) }
}
