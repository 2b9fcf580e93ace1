/*
 * Holds the support code for the main screen: helpers that call the screen's composables again,
 * accessors that read or write Compose state holders for the main menu, and click handlers that
 * fill usage-statistics records or drive the restart-to-update dialog. Each restart helper passes
 * its arguments on unchanged, moves the composer ahead of the flags, and sets bit 0 of changed
 * before sending it through updateChangedFlags. The state helpers work on State objects that the
 * caller supplies, so a setter's write is seen by the matching getter. The log helpers change the
 * record passed in and return nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function5
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.input.Hotkey

// Restart helpers that re-run the composable functions of this file, plus the small state
// and logging helpers used by the main menu. They call these functions, declared elsewhere
// in this file:
// fun MainPageBodyWithTabs(updatesCount: Int, mainTabsViewModel: MainTabsViewModel, projectListViewModel: ProjectListViewModel, toolsBody: Function5<*, *, *, *, *, *>, composer: Composer, changed: Int)
// fun Main(isWide: Boolean, mainTabsViewModel: MainTabsViewModel, toolsListViewModel: ToolsListViewModel, projectListViewModel: ProjectListViewModel, providerSelectorViewModel: ProviderSelectorViewModel, selfUpdates: SelfUpdateViewModel, toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel, composer: Composer, changed: Int)
// fun AccountDropdownItem(account: JetBrainsAccount, composer: Composer, changed: Int)
// fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel, composer: Composer, changed: Int)
// fun MainMenuAnchorIcon(accessibleContent: String, composer: Composer, changed: Int)
// fun MainMenuAnchor(selfUpdates: SelfUpdateViewState, overriddenAuthNotification: Boolean, displayTooltip: Boolean, composer: Composer, changed: Int)
// fun MenuItemTextWithIcon(text: String, modifier: Modifier, icon: Function3<Modifier, Composer, Int, Unit>, composer: Composer, changed: Int, defaultBits: Int)
// fun MenuItemWithHotkey(hotkey: Hotkey, modifier: Modifier, content: Function2<Composer, Int, Unit>, composer: Composer, changed: Int, defaultBits: Int)
// fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier, composer: Composer, changed: Int, defaultBits: Int)
// fun EnterpriseAuthenticationWarning_iJQMabo(actualConfig: TbeMachineConfig, iconTint: Long, composer: Composer, changed: Int, defaultBits: Int)
private fun restartMainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: Function5<*, *, *, *, *, *>,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Bit 0 of the Compose changed mask is the force bit, so OR-ing in 0b1 makes the body run
    // again instead of being skipped. For example, changed = 0b0110 becomes 0b0111 before
    // updateChangedFlags normalizes it. The other parameter bits are kept.
    MainPageBodyWithTabs(updatesCount, mainTabsViewModel, projectListViewModel, toolsBody, composer,
        updateChangedFlags(changed or 0b1),
    )
}

private fun restartMain(
    isWide: Boolean,
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // The eight view models go in the same order they came in. Only the position of the composer
    // moves, from after changed to before the flags.
    Main(isWide, mainTabsViewModel, toolsListViewModel, projectListViewModel, providerSelectorViewModel, selfUpdates, toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel, composer,
        updateChangedFlags(changed or 0b1),
    )
}

/**
 * Uses the same forced-flag rule as the other restart helpers, with a single account argument.
 */
private fun restartAccountDropdownItem(account: JetBrainsAccount, changed: Int, composer: Composer, force: Int) {
    AccountDropdownItem(account, composer, updateChangedFlags(changed or 0b1))
}

/**
 * Reading .value during composition records a snapshot read. The scope that called this then
 * recomposes when the self-update state changes.
 */
internal fun mainMenuSelfUpdates(
    selfUpdates: State<SelfUpdateViewState>,
): SelfUpdateViewState = selfUpdates.value

/**
 * Getter and setter share one MutableState<Boolean>. A value written by setMainMenuDisplayTooltip
 * is what the next call here returns.
 */
private fun mainMenuDisplayTooltip(
    displayTooltip: MutableState<Boolean>,
): Boolean = displayTooltip.value

private fun setMainMenuDisplayTooltip(
    displayTooltip: MutableState<Boolean>,
    value: Boolean,
) { displayTooltip.value = value }

private fun mainMenuRestartToUpdateDialogVisible(
    restartToUpdateDialogVisible: MutableState<Boolean>,
): Boolean = restartToUpdateDialogVisible.value

/**
 * Both mainMenuRestartUpdateClick and mainMenuDismissRestartDialog use this setter. It is the only
 * place in this file that writes the dialog flag.
 */
private fun setMainMenuRestartToUpdateDialogVisible(
    restartToUpdateDialogVisible: MutableState<Boolean>,
    value: Boolean,
) { restartToUpdateDialogVisible.value = value }

/**
 * Read-only State, so this file has no matching setter.
 */
private fun mainMenuIsConnectedToEnterprise(
    isConnectedToEnterprise: State<Boolean>,
): Boolean = isConnectedToEnterprise.value

/**
 * Fills the record in place. The action is set to OPEN and the generator to MOUSE, so every event
 * logged through here counts as a mouse-driven open.
 */
private fun logMainMenuSettingsOpen(settings: FusFieldDescriptions.UISettings) {
    settings.action = FusEnums.UIAction.OPEN
    settings.generator = FusEnums.UIGenerator.MOUSE
}

private fun mainMenuActiveEnterpriseAccount(
    activeEnterpriseAccount: State<ToolboxEnterpriseAccount>,
): ToolboxEnterpriseAccount = activeEnterpriseAccount.value

private fun mainMenuEnterpriseConfig(
    enterpriseConfig: State<EnterpriseConfig>,
): EnterpriseConfig = enterpriseConfig.value

/**
 * Writes the same two fields as logMainMenuSettingsOpen. Which menu entry produced the event is
 * not recorded in the record itself.
 */
private fun logMainMenuEnterpriseOpen(settings: FusFieldDescriptions.UISettings) {
    settings.action = FusEnums.UIAction.OPEN
    settings.generator = FusEnums.UIGenerator.MOUSE
}

private fun logMainMenuOpenAction(settings: FusFieldDescriptions.UISettings) {
    settings.action = FusEnums.UIAction.OPEN
    settings.generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Uses a UIToolAction record rather than UISettings. Besides the action and generator it also sets
 * the tool and the link type.
 */
private fun logMainMenuToolDocumentation(settings: FusFieldDescriptions.UIToolAction) {
    settings.action = FusEnums.UIAction.OPEN
    settings.generator = FusEnums.UIGenerator.MOUSE
    settings.tool_sDA0F08 = WellKnownApplications.toolbox_UtVBrGo
    // Marks the event as a documentation link, separate from the other open events logged above.
    settings.linkType = "documentation"
}

/**
 * The dialog flag is set to false before the update call. The flag is therefore already cleared no
 * matter what update(true) does next.
 */
private fun mainMenuRestartUpdateClick(selfUpdateViewModel: SelfUpdateViewModel, restartToUpdateDialogVisible: MutableState<Boolean>, it: EventGenerator) {
    setMainMenuRestartToUpdateDialogVisible(restartToUpdateDialogVisible, false)
    // The true argument is passed straight to SelfUpdateViewModel.update. What it means is decided
    // there.
    selfUpdateViewModel.update(true)
}

/**
 * Dismissing only hides the dialog. Unlike the restart click, it starts no update.
 */
private fun mainMenuDismissRestartDialog(restartToUpdateDialogVisible: MutableState<Boolean>, it: EventGenerator) {
    setMainMenuRestartToUpdateDialogVisible(restartToUpdateDialogVisible, false)
}

private fun restartMainMenu(selfUpdateViewModel: SelfUpdateViewModel, changed: Int, composer: Composer, force: Int) {
    // Restarts the menu using only the view model. The tooltip and dialog state live in the
    // MutableState holders read through the helpers above.
    MainMenu(selfUpdateViewModel, composer, updateChangedFlags(changed or 0b1))
}

private fun restartMainMenuAnchorIcon(accessibleContent: String, changed: Int, composer: Composer, force: Int) {
    MainMenuAnchorIcon(accessibleContent, composer, updateChangedFlags(changed or 0b1))
}

/**
 * The two Booleans are plain values here, not State. They reach MainMenuAnchor as they were when
 * the helper was called.
 */
private fun restartMainMenuAnchor(selfUpdates: SelfUpdateViewState, overriddenAuthNotification: Boolean, displayTooltip: Boolean, changed: Int, composer: Composer, force: Int) {
    MainMenuAnchor(selfUpdates, overriddenAuthNotification, displayTooltip, composer, updateChangedFlags(changed or 0b1))
}

/**
 * defaultBits is passed through without the force bit. It tracks which optional parameters, such
 * as modifier, fell back to defaults, and stays separate from changed.
 */
private fun restartMenuItemTextWithIcon(text: String, modifier: Modifier, icon: Function3<Modifier, Composer, Int, Unit>, changed: Int, defaultBits: Int, composer: Composer, force: Int) {
    MenuItemTextWithIcon(text, modifier, icon, composer, updateChangedFlags(changed or 0b1), defaultBits)
}

/**
 * Goes to the overload of MenuItemWithHotkey that takes a content lambda.
 */
private fun restartMenuItemWithHotkeyContent(hotkey: Hotkey, modifier: Modifier, content: Function2<Composer, Int, Unit>, changed: Int, defaultBits: Int, composer: Composer, force: Int) {
    MenuItemWithHotkey(hotkey, modifier, content, composer, updateChangedFlags(changed or 0b1), defaultBits)
}

/**
 * Goes to the overload of MenuItemWithHotkey that takes text. The text version comes first, so
 * overload resolution picks it.
 */
private fun restartMenuItemWithHotkeyText(text: String, hotkey: Hotkey, modifier: Modifier, changed: Int, defaultBits: Int, composer: Composer, force: Int) {
    MenuItemWithHotkey(text, hotkey, modifier, composer, updateChangedFlags(changed or 0b1), defaultBits)
}

/**
 * iconTint stays a Long and is handed on unchanged along with the config. Only changed gets the
 * force bit.
 */
private fun restartEnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Long, changed: Int, defaultBits: Int, composer: Composer, force: Int) {
    EnterpriseAuthenticationWarning_iJQMabo(actualConfig, iconTint, composer, updateChangedFlags(changed or 0b1), defaultBits)
}
