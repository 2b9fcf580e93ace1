/*
 * Holds the state of the dialog that tells the user this Toolbox build is outdated, and drives the
 * matching notifications. Three coroutines started in init on the given scope follow the
 * provider's dialog flow. One rebuilds the state whenever the dialog, the toolbox channel state,
 * the enterprise config or the language changes, one requests notification attention for
 * unsupported versions, and one requests or clears the outdated-Toolbox notification. The UI reads
 * state and calls update or remindLater, which hides the state for up to a day, never past the
 * deadline, and then rebuilds it.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import name.kropp.kotlinx.gettext.I18n

class ToolboxVersionUpdateDialogViewModel(
  private val toolManager: ToolManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val toolboxVersionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider,
  private val i18n: StateFlow<I18n>,
  private val clock: Clock,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Null means no dialog is shown; it is written both by the init collector and by the postpone
   * job in remindLater.
   */
  private val _state = MutableStateFlow<ToolboxVersionUpdateDialogState?>(null)
  val state = _state.asStateFlow()

  /**
   * Non-null only while a postponement delay is running; the job clears it itself after restoring
   * the state.
   */
  private var postponeDialogJob: Job? = null

  init {
    // flatMapLatest drops the previous combine whenever a new dialog value arrives. The config
    // value is ignored in the lambda because createState reads
    // enterpriseConfigManager.config.value itself; it is combined only so that config changes
    // trigger a rebuild.
    coroutineScope.launch {
      //We need to recalculate the state when there is a config/language/channel state change
      toolboxVersionUpdateDialogProvider.dialog
        .flatMapLatest { dialog ->
          if (dialog == null) {
            flowOf(null)
          } else {
            combine(
              getToolboxChannelState(toolManager),
              enterpriseConfigManager.config,
              i18n,
            ) { channelState, _, currentI18N ->
              createState(channelState, dialog, currentI18N)
            }
          }
        }
        .collect {
          _state.value = it
        }
    }

    coroutineScope.launch {
      // Only UnsupportedVersion values pass the filter. awaitCancellation keeps the block
      // suspended, so attention is requested once per such value, until the next one arrives or
      // the scope ends.
      toolboxVersionUpdateDialogProvider.dialog
        .filterIsInstance<ToolboxVersionUpdateDialog.UnsupportedVersion>()
        .collectLatest {
          requestNotificationAttention(ApplicationNotificationRequest.FORCE_UPDATE_REQUIRED)
          awaitCancellation()
        }
    }

    coroutineScope.launch {
      // Keeps the outdated-Toolbox notification in step with the dialog: shown under the state's
      // glossary id while a dialog exists, cleared when it becomes null.
      toolboxVersionUpdateDialogProvider.dialog.collectLatest { dialog ->
        if (dialog == null) {
          clearNotificationByDescription(UpdaterNotificationDescription.OutdatedToolbox)
        } else {
          requestNotification(
            UpdaterNotificationDescription.OutdatedToolbox,
            id = ToolboxVersionUpdateDialogState.glossaryId,
          )
        }
      }
    }
  }

  fun update() {
    // hasUpdateAction is true only when a newer version exists and the channel is Idle, so a null
    // state, whether hidden or postponed, makes this a no-op.
    if (_state.value?.hasUpdateAction == true) {
      toolManager.update(WellKnownChannelId.toolbox)
    }
  }

  fun remindLater() {
    val dialog = toolboxVersionUpdateDialogProvider.dialog.value
    // UnsupportedVersion dialogs cannot be postponed; only RestrictedVersion carries a deadline.
    if (dialog !is ToolboxVersionUpdateDialog.RestrictedVersion)
      return // don't show postponed dialogs for update not supported
    if (clock.now() >= dialog.deadline)
      return // don't postpone when deadline reached

    // Hides the dialog once; further presses while a postponement is pending change nothing.
    if (postponeDialogJob == null) {
      _state.value = null
      postponeDialogJob =
        coroutineScope.launch {
          //check for job != null to avoid more than one job created when button is pressed multiple times
          //do not postpone beyond deadline
          val postponeDuration =
            if (clock.now() + postponePeriod > dialog.deadline) {
              (dialog.deadline - clock.now())
            } else {
              // Example: with the deadline 6 hours away the wait is 6 hours; with it 3 days away
              // the wait is the full one-day period.
              postponePeriod
            }
          delay(postponeDuration)
          // Rebuilds from the current snapshot values of channel state and i18n, using the dialog
          // captured when the button was pressed.
          _state.value = createState(getToolboxChannelState(toolManager).value, dialog, i18n.value)
          // Clearing the job lets a later remindLater postpone again.
          postponeDialogJob = null
        }
    }
  }

  private fun createState(
    channelState: ChannelState,
    dialog: ToolboxVersionUpdateDialog,
    i18n: I18n,
  ): ToolboxVersionUpdateDialogState {
    val currentVersion = Build.buildNumber.toString()
    // Null when the toolbox channel offers no update build, which selects the no-update branch
    // below.
    val latestVersion =
      channelState.changeOptions.update
        ?.build
        ?.version
        ?.name
    // Falls back to an empty company name when there is no enterprise config or machine config.
    val companyName = enterpriseConfigManager.config.value?.machineConfig?.companyName ?: ""

    // With nothing to update to, both dialog types get a state with no update and no postpone
    // action.
    if (latestVersion == null) {
      return ToolboxVersionUpdateDialogState(
        header =
          i18n.tr(
            "Update required"
          ),
        text =
          i18n.tr(
            "Your JetBrains Toolbox version {{currentVersion}} is outdated based on {{companyName}} requirements. No other updates are available. Contact your administrator for further assistance.",
            "currentVersion" to currentVersion,
            "companyName" to companyName,
          ),
        postponeText = null,
        hasUpdateAction = false,
        updateActionExclusive = false,
        hasPostponeAction = false,
      )
    }

    val text =
      i18n.tr(
        "Your JetBrains Toolbox version {{currentVersion}} is outdated based on {{companyName}} requirements. Update to version {{latestVersion}} to continue working.",
        "currentVersion" to currentVersion,
        "companyName" to companyName,
        "latestVersion" to latestVersion,
      )

    // Both variants are modal and offer update only while the channel is Idle, so not during
    // downloading or installing.
    return when (dialog) {
      is ToolboxVersionUpdateDialog.UnsupportedVersion ->
        ToolboxVersionUpdateDialogState(
          header = i18n.tr("Update required"),
          text = text,
          postponeText = null,
          hasUpdateAction = channelState is ChannelState.Idle,
          updateActionExclusive = true, //always be modal
          hasPostponeAction = false,
        )
      is ToolboxVersionUpdateDialog.RestrictedVersion -> {
        // Before the deadline the header shows it converted to the system's local time zone and
        // formatted by trd; after it the plain header is used and postponing is no longer offered.
        val hasPostponeAction = clock.now() < dialog.deadline // display postpone button
        ToolboxVersionUpdateDialogState(
          header =
            if (hasPostponeAction)
              i18n.tr(
                "Update required by {{date}}",
                "date" to
                  i18n.trd(dialog.deadline.toLocalDateTime(TimeZone.currentSystemDefault())),
              )
            else i18n.tr("Update required"),
          text = text,
          postponeText = dialog.message,
          hasUpdateAction = channelState is ChannelState.Idle,
          updateActionExclusive = true, //always be modal
          hasPostponeAction = hasPostponeAction,
        )
      }
    }
  }

  /**
   * The !! throws if the tool manager has no entry for the toolbox channel; both the init
   * collector and the postpone job depend on it.
   */
  private fun getToolboxChannelState(toolManager: ToolManager) =
    toolManager.channelState[WellKnownChannelId.toolbox]!!

  private companion object {
    /**
     * One day, the longest single postponement; remindLater shortens it to the time left before
     * the deadline.
     */
    val postponePeriod = 1.toDuration(DurationUnit.DAYS)
  }
}
