/*
 * Maps a ToolDescription's domain state into pieces of the list-row view state. toContentMode
 * picks which status content a row shows. release builds the installed release with an optional
 * next-version entry. A small adapter converts the counterpart status one-to-one. Text is
 * localized by reading i18n.value at call time, so results use whatever language is current then.
 * Only the progress view model built for Updating receives the i18n flow itself.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.LocalCounterpartStatus
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import kotlinx.coroutines.flow.StateFlow

/**
 * Delegates entirely to PyCharmRenaming, so any change to the extra version text belongs there.
 */
internal fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String =
    PyCharmRenaming.getAdditionalVersionInfo(tool, i18n)

/**
 * Maps each of the three model values to the view-state value of the same name; because the when
 * is an expression, a new model value stops compilation until it is mapped here.
 */
internal fun ToolDescription.LocalCounterpartStatus.toLocalCounterpartStatus(): LocalCounterpartStatus =
    when (this) {
        ToolDescription.LocalCounterpartStatus.NotNeeded -> LocalCounterpartStatus.NotNeeded
        ToolDescription.LocalCounterpartStatus.Missing -> LocalCounterpartStatus.Missing
        ToolDescription.LocalCounterpartStatus.Installed -> LocalCounterpartStatus.Installed
    }

/**
 * Idle, Refreshing and Terminal show no content; every other state carries text localized once
 * from i18n.value, so a later language change shows only after this is called again.
 */
fun ToolDescription.toContentMode(
    i18n: StateFlow<I18n>
): ToolDescriptionViewState.ContentMode =
    when (val state = state) {
        is ToolDescription.State.Idle,
        is ToolDescription.State.Refreshing,
        is ToolDescription.State.Terminal -> ToolDescriptionViewState.ContentMode.NoContent

        is ToolDescription.State.ConfigurationPending -> {
            // Idle shows the state's own title; stopping and failed-to-stop replace it with fixed
            // restart messages, and only the failure message names the tool.
            val status = when (val restartState = state.restartState) {
                is ChannelState.SupportRestart.State.Idle -> localize(state.title, i18n.value)

                is ChannelState.SupportRestart.State.ToolIsStopping -> i18n.value.tr("Closing\u2026")

                is ChannelState.SupportRestart.State.FailedToStopTool -> i18n.value.tr(
                    "{{appName}} failed to quit. Force restart to apply new settings\u2026",
                    "appName" to this.toolName
                )
            }
            ToolDescriptionViewState.ContentMode.PendingStatus(
                status = status,
                isCancelable = state.isCancelable,
            )
        }

        is ToolDescription.State.UpdatePending -> {
            // Idle and FailedToStopTool both show the localized pause reason; only while the tool
            // is stopping is the reason replaced by the closing message.
            val reason = when (val restartState = state.restartState) {
                ChannelState.SupportRestart.State.Idle,
                is ChannelState.SupportRestart.State.FailedToStopTool ->
                    localize(state.reason.toLocalizableString(this.toolName), i18n.value)

                is ChannelState.SupportRestart.State.ToolIsStopping ->
                    i18n.value.tr("Closing\u2026")
            }

            // With reason R, the visible text is "Update is paused: R", but while stopping it is
            // just "Closing…" with no prefix.
            val description = when (val restartState = state.restartState) {
                ChannelState.SupportRestart.State.Idle,
                is ChannelState.SupportRestart.State.FailedToStopTool ->
                    i18n.value.tr("Update is paused: {{reason}}", "reason" to reason)

                is ChannelState.SupportRestart.State.ToolIsStopping -> reason
            }

            // The screen-reader text always names the target version, even while stopping, when
            // the reason is the closing message.
            val accessibleDescription = i18n.value.tr(
                "Update to {{version}} is paused: {{reason}}",
                "version" to state.updateVersionName.accessibleVersion(),
                "reason" to reason
            )

            ToolDescriptionViewState.ContentMode.PendingUpdateTooltip(
                description = description,
                accessibleDescription = accessibleDescription
            )
        }

        is ToolDescription.State.Uninstalling -> {
            // Uninstalling passes null for the progress view model, unlike Updating.
            ToolDescriptionViewState.ContentMode.ActiveStatus(
                ToolActiveStatusRowViewState(
                    status = SingleStateFlow(localize(state.title, i18n.value)),
                    isCancelable = state.isCancelable,
                    null
                )
            )
        }

        is ToolDescription.State.Updating -> {
            val activeStatus = ToolActiveStatusRowViewState(
                status = SingleStateFlow(localize(state.title, i18n.value)),
                isCancelable = state.isCancelable,
                progressViewModel = state.progressState?.let {
                    // Built only when progress state is present; it receives the i18n flow rather
                    // than a snapshot of it.
                    ActionProgressViewModelImpl(it, i18n)
                }
            )

            // While a configurator is being applied, the same status row goes into
            // DelayedActiveStatus instead of ActiveStatus.
            if (state.isApplyingConfigurator) {
                ToolDescriptionViewState.ContentMode.DelayedActiveStatus(activeStatus)
            } else {
                ToolDescriptionViewState.ContentMode.ActiveStatus(activeStatus)
            }
        }
    }

/**
 * The outer Release always describes the installed version. Its update slot holds a second Release
 * only when an update exists, has whatsNew text, and differs in both version name and build
 * number. For example, installed 1.0 build 100 with update 1.1 build 101 gives a nested entry, but
 * 1.0 build 101 gives none. The nested Release has update = null, so nesting stops at one level.
 */
fun ToolDescription.release(): Release = Release(
    versionName,
    buildNumber,
    releaseDate,
    changeOptions
        .update
        ?.let { InstalledToolViewState.UpdateItem.from(it, changeOptions.status, changeOptions.failedUpdate) }
        ?.takeIf { update ->
            update.whatsNew != null
                    && versionName != update.distributionId.versionName
                    && buildNumber != update.distributionId.buildNumber
        }?.let {
            Release(
                versionName = it.distributionId.versionName,
                buildNumber = it.distributionId.buildNumber,
                releaseDate = it.releaseDate,
                update = null
            )
        }
)

private val AppSalesCode = ProductIdBySalesCode("ALL")

private val DulSalesCode = ProductIdBySalesCode("DUL")
