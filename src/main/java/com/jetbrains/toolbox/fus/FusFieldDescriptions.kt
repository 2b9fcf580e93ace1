/*
 * Defines the field schemas of usage-statistics events, one FieldListDescription subclass per
 * event, each mutable property bound by field(...) to a named key with a type and, where given, an
 * allowed value list, enum, named validation rule, inline regular expression or description.
 * Shared keys come through inheritance chains: enterprise events add an anonymized id, then a
 * nested timing object or a timestamp, then a tool id. Remote-development events add an anonymized
 * environment, then product and build, then an anonymized project. Raw identifiers go into public
 * properties whose setters anonymize them into private bound fields. One plugin id list serves
 * both a runtime check and the plugin fields.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.ObjectEventField
import com.jetbrains.toolbox.fus.FusEnums.Account
import com.jetbrains.toolbox.fus.FusEnums.CpuArchitectureType
import com.jetbrains.toolbox.fus.FusEnums.DaemonConnectionState
import com.jetbrains.toolbox.fus.FusEnums.DaemonLaunchResult
import com.jetbrains.toolbox.fus.FusEnums.DaemonLaunchSource
import com.jetbrains.toolbox.fus.FusEnums.EducationalToolInstallation
import com.jetbrains.toolbox.fus.FusEnums.MainMenuActions
import com.jetbrains.toolbox.fus.FusEnums.MainMenuItems
import com.jetbrains.toolbox.fus.FusEnums.MainWindowHeightRange
import com.jetbrains.toolbox.fus.FusEnums.MainWindowWidthRange
import com.jetbrains.toolbox.fus.FusEnums.NameScript
import com.jetbrains.toolbox.fus.FusEnums.OSType
import com.jetbrains.toolbox.fus.FusEnums.PatchDetails
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevDisconnectionCause
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError
import com.jetbrains.toolbox.fus.FusEnums.SelfSettingsSection
import com.jetbrains.toolbox.fus.FusEnums.SidebarState
import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.StepName
import com.jetbrains.toolbox.fus.FusEnums.StepStatus
import com.jetbrains.toolbox.fus.FusEnums.ToolActionResult
import com.jetbrains.toolbox.fus.FusEnums.ToolActionStage
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolType
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import java.util.UUID

object FusFieldDescriptions {

  /**
   * Built once at object level from the ::Timing constructor reference, so every timed enterprise
   * event binds the same nested object field and reports its start, finish and duration under the
   * one total_timing key.
   */
  val totalTimingField: ObjectEventField<Timing> = EventFields.Object("total_timing", ::Timing)
  /**
   * Single source of plugin ids for isAllowedPluginId, PluginEvent.pluginId and
   * InstalledPluginsList.pluginIds; adding an id here widens all three at once.
   */
  private val allowedPluginsList = listOf("local", "dummy", "ssh", "codecanvas", "coder", "gitpod")
  /**
   * Exact, case-sensitive membership test on the list above: "ssh" is accepted, while "SSH" or
   * "ssh " with a trailing space is rejected.
   */
  fun isAllowedPluginId(id: String) = allowedPluginsList.contains(id)

  /**
   * A main-menu interaction: the item, the action on it, the UI generator and the window; windowId
   * is checked against allowedWindowIds, the same list the other window-aware UI events use.
   */
  class MainMenu : FieldListDescription() {
    var item by field(EventFields.Enum("item", MainMenuItems::class.java,
      "One of the main menu items. The account items are complex, allowing users to initiate not clicks, but some upper level actions, like logging in, troubleshooting login, opening URLs, etc."))

    var action by field(EventFields.Enum("action", MainMenuActions::class.java,
      "User action associated with a specific menu item. These can be simple clicks or the start of a more complex process, e.g., login."))

    var generator by field(EventFields.Enum("generator", UIGenerator::class.java))

    var windowId by field(EventFields.String("windowId", allowedWindowIds,
      "The window where the main menu is used (main window, widget, etc.)."))
  }

  /**
   * The action is limited to "update" or "restart"; tool, from and to use the product and version
   * field types, so a version change is reported as a pair of versions rather than one string.
   */
  class Notification : FieldListDescription() {
    var action by field(EventFields.String("action", listOf("update", "restart")))

    var tool by field(ProductEventField("tool"))
    var from by field(VersionEventField("from"))
    var to by field(VersionEventField("to"))
  }

  /**
   * Open base for events from an IDE extension; host must be one of the listed IDE codes, and
   * subclasses inherit host and successful before adding their own fields.
   */
  open class Extension : FieldListDescription() {
    var host by field(EventFields.String("host", listOf("appcode", "clion", "goland", "idea", "php-storm", "pycharm", "rd", "rubymine", "rustrover", "web-storm")))

    var successful by field(EventFields.Boolean("successful"))
  }

  /**
   * The allowed protocol set includes "unknown", which gives a reportable value for a scheme other
   * than ssh, http or https.
   */
  class ExtensionProject : Extension() {
    var action by field(EventFields.String("action", listOf("checkout", "open", "download")))

    var protocol by field(EventFields.String("protocol", listOf("ssh", "http", "https", "unknown")))
  }

  /**
   * One named step with its duration in milliseconds, its status and the product and build it ran
   * for; stepName and stepStatus only take constants of their enums.
   */
  class StepDuration : FieldListDescription() {
    var stepName by field(EventFields.Enum("step_name", StepName::class.java))
    var stepDurationMs by field(EventFields.Long("step_duration_ms"))
    var product by field(ProductEventField("product"))
    var build by field(VersionEventField("build"))
    var stepStatus by field(EventFields.Enum("step_status", StepStatus::class.java))
  }

  /**
   * Root of the enterprise events. The private idInner is the field actually reported, while the
   * public id keeps the raw UUID; subclasses and callers can only reach idInner by setting id.
   */
  abstract class EnterpriseEvent : FieldListDescription() {
    /**
     * Bound to the reported "id" key and written only by the id setter below.
     */
    private var idInner by field(EventFields.AnonymizedId("id"))

    var id: UUID? = null
      set(value) {
        // Keeps the raw value so the getter returns exactly what was assigned.
        field = value
        // Takes the UUID's standard string form and anonymizes it; assigning null also clears
        // idInner, so the reported id follows the raw one.
        idInner = value?.toString()?.let(FusAnonymizer::anonymize)
      }
  }

  /**
   * Nested object reported inside total_timing. The three values are set independently, so keeping
   * durationMs equal to finishedAt minus startedAt, e.g. 1500 for 1000 and 2500, is up to the
   * caller.
   */
  class Timing : FieldListDescription() {
    var startedAt by field(EventFields.Long("started_at_ms"))
    var finishedAt by field(EventFields.Long("finished_at_ms"))
    var durationMs by field(EventFields.Long("duration_ms"))
  }

  /**
   * Adds the shared total_timing object to the anonymized id; bodiless subclasses such as
   * EnterpriseRefresh report only these two.
   */
  abstract class EnterpriseTimedEvent : EnterpriseEvent() {
    var totalTiming by field(totalTimingField)
  }

  /**
   * Used instead of the timed base by events that record one point in time; its subclasses carry
   * their own duration fields.
   */
  abstract class EnterpriseTimestampEvent : EnterpriseEvent() {
    var timestamp by field(EventFields.Long("timestamp"))
  }

  /**
   * Adds tool_id, bound directly with no setter, so unlike EnterpriseEvent.id the assigned value
   * goes to the AnonymizedId field without a FusAnonymizer call in this class.
   */
  abstract class EnterpriseTimedToolEvent : EnterpriseTimedEvent() {
    var toolId by field(EventFields.AnonymizedId("tool_id"))
  }

  // region Enterprise events
  class EnterpriseRefresh : EnterpriseTimedEvent()

  /**
   * The outcome is a two-value enum nested here and reported under result, next to id and
   * total_timing.
   */
  class EnterpriseToolConfigurator : EnterpriseTimedEvent() {

    enum class Result { SUCCESS, FAIL }

    var result by field(EventFields.Enum("result", Result::class.java))
  }

  /**
   * These eight subclasses add no fields: each reports id, total_timing and tool_id and differs
   * from the others only by its class.
   */
  class EnterpriseToolReconfigurator : EnterpriseTimedToolEvent()
  class EnterpriseToolOptions : EnterpriseTimedToolEvent()
  class EnterpriseVmOptions : EnterpriseTimedToolEvent()
  class EnterpriseDisabledPlugins : EnterpriseTimedToolEvent()
  class EnterprisePluginsDownload : EnterpriseTimedToolEvent()
  class EnterpriseDisabledPluginsConfigurationStep : EnterpriseTimedToolEvent()
  class EnterpriseRequiredPluginsConfigurationStep : EnterpriseTimedToolEvent()
  class EnterpriseVmOptionsConfigurationStep : EnterpriseTimedToolEvent()

  /**
   * This Result is a separate nested enum from EnterpriseToolConfigurator.Result despite the
   * shared simple name, so the two are not interchangeable.
   */
  class EnterpriseDownloadResult : EnterpriseTimestampEvent() {
    enum class Result { UP_TO_DATE, CACHE_HIT, CACHE_MISS, NOT_FOUND, FAIL }

    var result by field(EventFields.Enum("result", Result::class.java))
  }

  /**
   * Splits a request's time into queue and request parts plus a total, with the HTTP status and
   * the request source; the three durations are independent fields, and no sum between them is
   * checked here.
   */
  class EnterprisePluginHeadRequest : EnterpriseTimestampEvent() {
    var queueDurationMs by field(EventFields.Long("queue_duration_ms"))
    var requestDurationMs by field(EventFields.Long("request_duartion_ms"))
    var totalDurationMs by field(EventFields.Long("total_duartion_ms"))
    var httpCode by field(EventFields.Int("http_code"))
    var source by field(EventFields.Enum("source", FusEnums.EnterprisePluginRequestSource::class.java))
  }

  /**
   * Repeats the head-request fields and adds the transfer itself: size in bytes, download time and
   * an average speed that the caller computes and passes as a Double.
   */
  class EnterprisePluginGetRequest : EnterpriseTimestampEvent() {
    var queueDurationMs by field(EventFields.Long("queue_duration_ms"))
    var requestDurationMs by field(EventFields.Long("request_duartion_ms"))
    var totalDurationMs by field(EventFields.Long("total_duartion_ms"))
    var httpCode by field(EventFields.Int("http_code"))
    var source by field(EventFields.Enum("source", FusEnums.EnterprisePluginRequestSource::class.java))

    var sizeBytes by field(EventFields.Long("size_bytes"))
    var downloadDurationMs by field(EventFields.Long("download_duration_ms"))
    var averageSpeedMbS by field(EventFields.Double("average_speed_mb_s"))
  }
  // endregion

  // region Generic events

  // region Tool and tools information
  class Tool : FieldListDescription() {
    /**
     * Identify the tool by product and build through the shared product and version field types.
     */
    var product by field(ProductEventField("product"))
    var build by field(VersionEventField("build"))

    /**
     * The pinned version is checked by the "version" rule and stay_on_enabled is a separate flag,
     * so the two can be set independently.
     */
    var stayOn by field(EventFields.StringValidatedByRegexp("stay_on_version", "version"))
    var stayOnEnabled by field(EventFields.Boolean("stay_on_enabled"))
    var autoupdateEnabled by field(EventFields.Boolean("autoupdate_enabled"))

    /**
     * Custom directory and name are reported as State constants, so these fields hold no path or
     * name text.
     */
    var customDirectory by field(EventFields.Enum("custom_directory", State::class.java))
    var customName by field(EventFields.Enum("custom_name", State::class.java))

    var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
    var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
    var runInSplitMode by field(EventFields.Boolean("run_in_split_mode"))

    /**
     * A plain string checked against this fixed list, which mixes short codes with spelled-out
     * labels such as "early access program"; a spelling outside the list does not match.
     */
    var quality by field(EventFields.String("quality", listOf("release", "eap", "nightly", "dev", "canary", "beta", "early access program", "eap candidate", "next")))
    /**
     * Checked by the "size" rule, whereas the memory performance fields below use the "heap_size"
     * rule.
     */
    var heapSize by field(EventFields.StringValidatedByRegexp("heap_size", "size"))
  }

  /**
   * Base counts of projects; LocalProjects adds favourite, hidden and custom-icon counts on top of
   * all and space.
   */
  open class Projects : FieldListDescription() {
    var all by field(EventFields.Int("all"))
    var space by field(EventFields.Int("space"))
  }

  class LocalProjects : Projects() {
    var favorites by field(EventFields.Int("favorites"))
    var hidden by field(EventFields.Int("hidden"))
    var withCustomIcon by field(EventFields.Int("with_custom_icon"))
  }

  class ToolSettings : FieldListDescription() {
    var field by field(EventFields.Enum("field", ToolSettingsField::class.java))
    /**
     * The lambda maps each State constant to its lowercase name, so a constant FOO_BAR is reported
     * as "foo_bar"; the other State fields in this object pass no such lambda.
     */
    var state by field(EventFields.Enum("state", State::class.java) { it.name.lowercase() })
    var amount by field(EventFields.Int("amount"))
  }

  /**
   * Two Float metrics set by the caller, with no range checked here.
   */
  class CpuPerformance : FieldListDescription() {
    var averageUsage by field(EventFields.Float("average_usage"))
    var cpuTime by field(EventFields.Float("cpu_time"))
  }

  /**
   * All four sizes are strings checked by the shared "heap_size" rule, so numbers must be
   * formatted before they are set.
   */
  class MemoryPerformance : FieldListDescription() {
    var averageHeap by field(EventFields.StringValidatedByRegexp("average_heap", "heap_size"))
    var averageNonHeap by field(EventFields.StringValidatedByRegexp("average_non_heap", "heap_size"))
    var maxHeap by field(EventFields.StringValidatedByRegexp("max_heap", "heap_size"))
    var maxNonHeap by field(EventFields.StringValidatedByRegexp("max_non_heap", "heap_size"))
  }
  // endregion

  // region Tool actions
  open class ToolAction : FieldListDescription() {
    /**
     * Base of the tool actions: every subclass reports the product and a ToolActionResult.
     */
    var product by field(ProductEventField("product"))
    var result by field(EventFields.Enum("result", ToolActionResult::class.java))
  }

  /**
   * Adds an int id and a ToolActionStage, so events for different stages can carry the same id.
   */
  open class ToolActionWithProgress : ToolAction() {
    var id by field(EventFields.Int("id"))
    var stage by field(EventFields.Enum("stage", ToolActionStage::class.java))
  }

  /**
   * Adds source and target versions to the progress fields; ToolActionFromTo has the same two
   * fields without id and stage.
   */
  open class ToolActionWithProgressFromTo : ToolActionWithProgress() {
    var from by field(VersionEventField("from"))
    var to by field(VersionEventField("to"))
  }

  /**
   * A progress action for one build plus the external_trigger flag.
   */
  class ToolActionInstall : ToolActionWithProgress() {
    var build by field(VersionEventField("build"))

    var externalTrigger by field(EventFields.Boolean("external_trigger"))
  }

  /**
   * Launch has no progress fields, only the build and the two launch-mode flags also found on
   * Tool.
   */
  class ToolActionLaunch : ToolAction() {
    var build by field(VersionEventField("build"))

    var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
    var runInSplitMode by field(EventFields.Boolean("run_in_split_mode"))
  }

  /**
   * Uses new and old instead of from and to, so the version pair is reported under different keys
   * than in the update events; is_update_all is shared with ToolActionUpdate.
   */
  class ToolActionReinstall : ToolActionWithProgress() {
    var new by field(VersionEventField("new"))
    var old by field(VersionEventField("old"))

    var isUpdateAll by field(EventFields.Boolean("is_update_all"))
  }

  class ToolActionFromTo : ToolAction() {
    var from by field(VersionEventField("from"))
    var to by field(VersionEventField("to"))
  }

  /**
   * A progress action for one build, with the manually_installed flag also found on Tool.
   */
  class ToolActionUninstall : ToolActionWithProgress() {
    var build by field(VersionEventField("build"))

    var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
  }

  /**
   * The deepest tool-action chain: product and result, then id and stage, then from and to, then
   * these three; patch_details only takes PatchDetails constants.
   */
  class ToolActionUpdate : ToolActionWithProgressFromTo() {
    var isAutoUpdate by field(EventFields.Boolean("is_auto_update"))
    var isUpdateAll by field(EventFields.Boolean("is_update_all"))
    var patchDetails by field(EventFields.Enum("patch_details", PatchDetails::class.java))
  }
  // endregion

  // region UI actions
  open class UIAction : FieldListDescription() {
    /**
     * The qualified FusEnums.UIAction is needed because, inside this object, the bare name
     * UIAction refers to this class.
     */
    var action by field(EventFields.Enum("action", FusEnums.UIAction::class.java))
    var generator by field(EventFields.Enum("generator", UIGenerator::class.java))
  }

  class UISidebarAction : UIAction() {
    /**
     * The sidebar state comes from SidebarState, and width is an int in pixels per its
     * description.
     */
    var state by field(EventFields.Enum("state", SidebarState::class.java))
    var width by field(EventFields.Int("width", "Width of the main sidebar in full state in pixels"))
  }

  /**
   * Reports the window size as range enums rather than pixels; going by the descriptions, a window
   * 900 px wide and 800 px high falls in the large width range (850–1049) and the large height
   * range (750–949).
   */
  class UIMainWindowState : FieldListDescription() {
    var height by field(EventFields.Enum(
      "height",
      MainWindowHeightRange::class.java,
      "The height ranges of the main window: >= 950px (extra large), 750px – 949px (large), 650px – 749px (default), 450px – 649px (small), 324px – 449px (extra small)"
    ))
    var width by field(EventFields.Enum(
      "width",
      MainWindowWidthRange::class.java,
      "The width ranges of the main window: >= 1050px (extra large), 850px – 1049px (large), 750px – 849px (default), 640px – 799px (small – full sidebar), 560px – 639px (truncated sidebar), 496px – 559px (compact sidebar), 440px – 495px (hidden sidebar)"
    ))
  }

  class UIServiceAction : UIAction() {
    /**
     * Both values are strings checked against the named lists "service" and "link" rather than
     * against a Kotlin enum.
     */
    var service by field(EventFields.StringValidatedByEnum("service", "service"))
    var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))
  }

  class UISubscriptionAction : UIAction() {
    /**
     * Subscription and tool use subscription-specific field types here instead of
     * ProductEventField.
     */
    var subscription by field(SubscriptionEventField("subscription"))
    var tool by field(SubscriptionToolEventField("tool"))
    var windowId by field(EventFields.String("windowId", allowedWindowIds))
  }

  /**
   * A UI action on one tool, with where it came from, the tab, the build, a link type and the
   * window.
   */
  class UIToolAction : UIAction() {
    var tool by field(ProductEventField("tool"))
    var source by field(EventFields.Enum("source", UISource::class.java))
    var tab by field(EventFields.Enum("tab", UITab::class.java))
    var build by field(VersionEventField("build"))

    var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))
    var windowId by field(EventFields.String("windowId", allowedWindowIds))

    /**
     * Sets tool and build together so both describe the same product; source, tab and the other
     * fields keep their values.
     */
    fun withTool(toolId: ToolId, buildNumber: BuildNumber) {
      tool = toolId
      build = buildNumber
    }

    /**
     * Reports the action against this application: tool becomes WellKnownApplications.toolbox and
     * the version string goes through the BuildNumber constructor.
     */
    fun withSelf(version: String) {
      tool = WellKnownApplications.toolbox
      build = BuildNumber(version)
    }
  }

  /**
   * A popup event with the selected UISelectedItem constant, the manually_installed flag and the
   * window.
   */
  class UIPopupEvent : UIAction() {
    var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
    var selectedItem by field(EventFields.Enum("selected_item", UISelectedItem::class.java))
    var windowId by field(EventFields.String("windowId", allowedWindowIds))
  }

  /**
   * A leftover-directories action with a tool, a version and an all flag.
   */
  class UILeftoverDirectories : UIAction() {
    var tool by field(ProductEventField("tool"))
    var version by field(VersionEventField("version"))
    var all by field(EventFields.Boolean("all"))
  }

  /**
   * Like UILeftoverDirectories but with no tool field, only the version and the all flag.
   */
  class UIFrontendToolsCleanup : UIAction() {
    var version by field(VersionEventField("version"))
    var all by field(EventFields.Boolean("all"))
  }

  /**
   * The tab type comes from ToolType, plus the window id.
   */
  class UITabAction : UIAction() {
    var type by field(EventFields.Enum("type", ToolType::class.java))
    var windowId by field(EventFields.String("windowId", allowedWindowIds))
  }

  /**
   * language is checked by the named "language" list while region uses the UIRegion enum directly,
   * so the two locale parts are checked in different ways.
   */
  class UISettings : UIAction() {
    var section by field(EventFields.Enum("section", SelfSettingsSection::class.java))

    var tab by field(EventFields.Enum("tab", UITab::class.java))

    var language by field(EventFields.StringValidatedByEnum("language", "language"))
    var region by field(EventFields.Enum("region", UIRegion::class.java))

    var tool by field(ProductEventField("tool"))
    var build by field(VersionEventField("build"))
  }

  class UIOnboarding : UIAction() {
    /**
     * Onboarding reports only the region, through the same UIRegion enum as UISettings.
     */
    var region by field(EventFields.Enum("region", UIRegion::class.java))
  }

  // region Performance
  class SkiaAnalytics : FieldListDescription() {
    /**
     * The Skiko version uses the "version" rule, and the OS and graphics API are matched against
     * fixed lists, the API names being upper-case.
     */
    var skikoVersion by field(EventFields.StringValidatedByRegexp("skiko_version", "version"))
    var os by field(EventFields.String("os", listOf("android", "linux", "windows", "macos", "ios", "js")))
    var graphicsApi by field(EventFields.String("graphics_api", listOf("UNKNOWN", "SOFTWARE_FAST", "SOFTWARE_COMPAT", "OPENGL", "DIRECT3D", "VULKAN", "METAL", "WEBGL")))
    /**
     * Device names are checked by the "videocards" rule.
     */
    var deviceName by field(EventFields.StringValidatedByRegexp("device_name", "videocards"))
  }
  // endregion
  // endregion

  // region Educational actions
  open class EducationalAction : FieldListDescription() {
    /**
     * course_id must pass the "integer" rule, so it is set as a string of digits.
     */
    var courseId by field(EventFields.StringValidatedByRegexp("course_id", "integer"))
    /**
     * The property source is reported under the key course_source.
     */
    var source by field(EventFields.String("course_source", listOf("marketplace", "hyperskill")))
  }

  /**
   * Adds the tool, its version and an EducationalToolInstallation constant to the course fields.
   */
  class EducationalToolInstallationAction : EducationalAction() {
    var tool by field(ProductEventField("tool"))
    var version by field(VersionEventField("version"))
    var installation by field(EventFields.Enum("installation", EducationalToolInstallation::class.java))
  }

  /**
   * Same as the installation action but without the installation field.
   */
  class EducationalOpenCourseAction : EducationalAction() {
    var tool by field(ProductEventField("tool"))
    var version by field(VersionEventField("version"))
  }
  // endregion
  // endregion

  open class PluginEvent : FieldListDescription() {
    /**
     * Shares allowedPluginsList with isAllowedPluginId, so an id that passes that check is also a
     * valid value here.
     */
    var pluginId by field(EventFields.String("pluginId", allowedPluginsList))
  }

  class InstalledPluginsList : FieldListDescription() {
    /**
     * A list of ids, each checked against the same allowed list.
     */
    var pluginIds by field(EventFields.StringList("pluginIds", allowedPluginsList))
  }

  // region Remotedev
  open class RemoteDevEnvironmentEvent : PluginEvent() {
    /**
     * Same split as EnterpriseEvent.id: the private field is reported under environmentId, while
     * the public property keeps the raw string.
     */
    private var environmentIdInner by field(EventFields.AnonymizedId("environmentId"))

    var environmentId: String? = null
      set(value) {
        field = value
        // No toString step is needed: the string is anonymized directly, and null clears the
        // reported value.
        environmentIdInner = value?.let(FusAnonymizer::anonymize)
      }
  }

  class RemoteDevPluginStatistics : PluginEvent() {
    /**
     * Reported under accountsCount.
     */
    var accounts by field(EventFields.Int("accountsCount"))
  }

  class RemoteDevEnvironmentStatistics : RemoteDevEnvironmentEvent() {
    /**
     * The properties drop the Count suffix that their reported keys carry.
     */
    var installedTools by field(EventFields.Int("installedToolsCount"))
    var recentProjects by field(EventFields.Int("recentProjectsCount"))
  }

  class RemoteDevEnvironmentConnectionSuccessEvent : RemoteDevEnvironmentEvent() {
    var connectionType by field(EventFields.Enum("connectionType", RemoteDevConnectionType::class.java))
    /**
     * Reported under durationMs; the four fields below compare the local and remote machines by OS
     * and CPU architecture.
     */
    var duration by field(EventFields.Long("durationMs", "How long it took to connect to the environment"))

    var localOs by field(EventFields.Enum("localOperatingSystem", OSType::class.java))
    var remoteOs by field(EventFields.Enum("remoteOperatingSystem", OSType::class.java))
    var localCpuArch by field(EventFields.Enum("localSystemArchitecture", CpuArchitectureType::class.java))
    var remoteCpuArch by field(EventFields.Enum("remoteSystemArchitecture", CpuArchitectureType::class.java))
  }

  class RemoteDevEnvironmentDisconnectionEvent : RemoteDevEnvironmentEvent() {
    /**
     * The cause comes from RemoteDevDisconnectionCause.
     */
    var cause by field(EventFields.Enum("cause", RemoteDevDisconnectionCause::class.java))
  }

  class RemoteDevEnvironmentConnectionIssueEvent : RemoteDevEnvironmentEvent() {
    /**
     * The cause comes from RemoteDevEnvironmentConnectionError, a different enum from the
     * disconnection cause.
     */
    var connectionType by field(EventFields.Enum("connectionType", RemoteDevConnectionType::class.java))
    var cause by field(EventFields.Enum("cause", RemoteDevEnvironmentConnectionError::class.java))
  }

  open class RemoteDevEnvironmentAndToolEvent : RemoteDevEnvironmentEvent() {
    /**
     * Adds product and build to the environment fields; the project subclass builds on these.
     */
    var product by field(ProductEventField("product"))
    var build by field(VersionEventField("build"))
  }

  open class RemoteDevEnvironmentToolAndProjectEvent : RemoteDevEnvironmentAndToolEvent() {
    /**
     * Reported under the key project and written only by the setter below.
     */
    private var projectInner by field(EventFields.AnonymizedId("project"))

    var project: String? = null
      set(value) {
        field = value
        // Anonymizes the raw project string, or clears the reported value when it is set to null.
        projectInner = value?.let(FusAnonymizer::anonymize)
      }
  }

  class RemoteDevProjectClickEvent : RemoteDevEnvironmentToolAndProjectEvent() {
    /**
     * A project click with its UISource on top of environment, product, build and project.
     */
    var source by field(EventFields.Enum("source", UISource::class.java))
  }

  class RemoteDevEnvironmentHintEvent : RemoteDevEnvironmentEvent() {
    /**
     * The hint source uses its own field type rather than an enum.
     */
    var hintSource by field(EnvironmentHintSourceEventField("hintSource"))
  }
  // endregion

  class UserIdentityMetrics : FieldListDescription() {
    /**
     * Every field is a derived measure of the account's name or email, so no field holds the text
     * itself; going by the descriptions, a name "Ab-Cd Ef" gives length 8, 2 words and hyphen
     * true.
     */
    var accountType by field(EventFields.Enum("accountType", Account::class.java,
      "Type of the account: JBA (JetBrains Account) or TBE"))
    var fullNameLength by field(EventFields.Int("fullNameLength",
      "Character count of the user's full name. If null or empty, the value is 0."))
    var fullNameWordCount by field(EventFields.Int("fullNameWordCount",
      "Number of words in the user's full name (split by whitespace). If null or empty, the value is 0."))
    var fullNameScript by field(EventFields.Enum("fullNameScript", NameScript::class.java,
      "Primary script used in the user's full name (Latin, Cyrillic, CJK, Arabic, Hebrew, Other, or Mixed)"))
    var fullNameHasDiacritics by field(EventFields.Boolean("fullNameHasDiacritics",
      "Whether the user's full name contains diacritical marks (accents, umlauts, etc.)"))
    var fullNameHasEmojiOrSymbols by field(EventFields.Boolean("fullNameHasEmojiOrSymbols",
      "Whether the user's full name contains emoji or special symbols"))
    var fullNameHasHyphen by field(EventFields.Boolean("fullNameHasHyphen",
      "Whether the user's full name contains a hyphen (-)"))
    var fullNameHasApostrophe by field(EventFields.Boolean("fullNameHasApostrophe",
      "Whether the user's full name contains an apostrophe (')"))
    var emailLength by field(EventFields.Int("emailLength",
      "Character count of the user's email. If null or empty, the value is 0."))
    /**
     * Going by the descriptions, a local part of 5 characters and a domain of 11 give 5 and 11
     * here, and an email length of 17 including the @.
     */
    var emailLocalPartLength by field(EventFields.Int("emailLocalPartLength",
      "Character count of the email local part (before @). If email is null/empty or invalid, the value is 0."))
    var emailDomainLength by field(EventFields.Int("emailDomainLength",
      "Character count of the email domain part (after @). If email is null/empty or invalid, the value is 0."))
    var emailHasPlusTag by field(EventFields.Boolean("emailHasPlusTag",
      "Whether the email local part contains a plus sign (+), often used for email aliasing"))
  }

  class PromotionEligibilityEvaluated : FieldListDescription() {
    /**
     * promotion_id only takes ids from Fus.Counters.Promotions.allowedPromotionIds; result and
     * reason go together, with reason left unset when the account is eligible.
     */
    var promotionId by field(EventFields.String("promotion_id", Fus.Counters.Promotions.allowedPromotionIds))
    var result by field(EventFields.Enum("result", FusEnums.PromotionEligibilityResult::class.java,
      "Whether the account is eligible for the promotion"))
    var reason by field(EventFields.Enum("reason", FusEnums.PromotionEligibilityReason::class.java,
      "Why the account is not eligible; not set when it is"))
  }

  // region Daemon
  /**
   * The fields every daemon client event shares: the machine, the client and daemon versions, and
   * the connection iteration the event belongs to (its number and the dashed UUID that ties the
   * attempts and the connection of one iteration together).
   */
  abstract class DaemonClientFieldListDescription : FieldListDescription() {
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
    /**
     * The OS is checked by the inline pattern in operatingSystemFlavourRegex, while the version
     * fields use the named "version" rule.
     */
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
    var iteration by field(EventFields.Int("iteration"))
    /**
     * Must be a dashed hexadecimal UUID in 8-4-4-4-12 groups, in upper or lower case; the anchors
     * reject a UUID without dashes or with extra text.
     */
    var iterationId by field(EventFields.StringValidatedByInlineRegexp(
      "iteration_id",
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"))
  }

  class DaemonConnectionAttempt : DaemonClientFieldListDescription() {
    /**
     * Two attempt counters and three separate Long durations, with no relation between them
     * checked here.
     */
    var attempt by field(EventFields.Int("attempt"))
    var subAttempt by field(EventFields.Int("sub_attempt"))
    var source by field(EventFields.Enum("launch_source", DaemonLaunchSource::class.java))
    var beforeAttemptDurationMs by field(EventFields.Long("before_attempt_duration_ms"))
    var attemptDurationMs by field(EventFields.Long("attempt_duration_ms"))
    var elapsedMs by field(EventFields.Long("elapsed_ms"))
    var launchResult by field(EventFields.Enum("launch_result", DaemonLaunchResult::class.java))
    var exitCode by field(EventFields.Int("exit_code"))
    /**
     * Accepts a class name starting with one of the listed package prefixes: java.io.IOException
     * fits (java. then io.IOException), while com.example.Foo contains none of the prefixes and
     * does not.
     */
    var exceptionType by field(EventFields.StringValidatedByInlineRegexp("exception_type",
      "((com\\.intellij\\.|com\\.jetbrains\\.|com\\.sun\\.|io\\.ktor\\.|io\\.netty\\.|java\\.|javax\\.|kotlin\\.|kotlinx\\.|org\\.intellij\\.|org\\.jetbrains\\.|sun\\.)|UNKNOWN)[\\w.]+"))
  }

  class DaemonConnected : DaemonClientFieldListDescription() {
    /**
     * Adds the downtime in milliseconds and the attempt count to the shared iteration fields.
     */
    var downtimeMs by field(EventFields.Long("downtime_ms"))
    var attempts by field(EventFields.Int("attempts"))
  }

  class DaemonDisconnected : DaemonClientFieldListDescription() {
    /**
     * Adds the uptime in milliseconds to the shared iteration fields.
     */
    var uptimeMs by field(EventFields.Long("uptime_ms"))
  }

  /**
   * Does not extend DaemonClientFieldListDescription, so it repeats the machine and version fields
   * and has no iteration fields.
   */
  class DaemonStarted : FieldListDescription() {
    var timeToReadyMs by field(EventFields.Long("time_to_ready_ms"))
    var consecutiveConnectEventsAmount by field(EventFields.Int("consecutive_connect_events_amount"))
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
  }

  class DaemonNotConnected : FieldListDescription() {
    /**
     * Uses the same dashed-UUID pattern as iteration_id under its own key.
     */
    var connectCycleId by field(EventFields.StringValidatedByInlineRegexp(
      "connect_cycle_id",
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"))
    var milestoneSeconds by field(EventFields.Long("milestone_seconds"))
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    /**
     * Two daemon versions, previous and best-effort, stand in place of a single daemon_version.
     */
    var previousDaemonVersion by field(EventFields.StringValidatedByRegexp("previous_daemon_version", "version"))
    var bestEffortDaemonVersion by field(EventFields.StringValidatedByRegexp("best_effort_daemon_version", "version"))
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
  }

  class DaemonHeartbeat : FieldListDescription() {
    /**
     * A heartbeat with the connection state and resource figures: RSS in MB, CPU time and the time
     * since the last measurement.
     */
    var connectionState by field(EventFields.Enum("connection_state", DaemonConnectionState::class.java))
    var rssMb by field(EventFields.Long("rss_mb"))
    var cpuTimeMs by field(EventFields.Long("cpu_time_ms"))
    var timeSinceLastMeasurementMs by field(EventFields.Long("time_since_last_measurement_ms"))
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
  }

  class DaemonLaunchAttempt : FieldListDescription() {
    var launchResult by field(EventFields.Enum("launch_result", DaemonLaunchResult::class.java))
    var source by field(EventFields.Enum("launch_source", DaemonLaunchSource::class.java))
    var exitCode by field(EventFields.Int("exit_code"))
    /**
     * The same exception pattern as DaemonConnectionAttempt.exceptionType, so a change to the
     * accepted prefixes has to be made in both places.
     */
    var exceptionType by field(EventFields.StringValidatedByInlineRegexp("exception_type",
      "((com\\.intellij\\.|com\\.jetbrains\\.|com\\.sun\\.|io\\.ktor\\.|io\\.netty\\.|java\\.|javax\\.|kotlin\\.|kotlinx\\.|org\\.intellij\\.|org\\.jetbrains\\.|sun\\.)|UNKNOWN)[\\w.]+"))
    var totalAttempts by field(EventFields.Int("total_attempts"))
    var consecutiveAttempt by field(EventFields.Int("consecutive_attempt"))
    var durationMs by field(EventFields.Long("duration_ms"))
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
    var bestEffortDaemonVersion by field(EventFields.StringValidatedByRegexp("best_effort_daemon_version", "version"))
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
  }

  /**
   * An unresponsive daemon with its launch source and the two attempt counters, plus the machine
   * and version fields.
   */
  class DaemonUnresponsive : FieldListDescription() {
    var source by field(EventFields.Enum("launch_source", DaemonLaunchSource::class.java))
    var totalAttempts by field(EventFields.Int("total_attempts"))
    var consecutiveAttempt by field(EventFields.Int("consecutive_attempt"))
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
    var bestEffortDaemonVersion by field(EventFields.StringValidatedByRegexp("best_effort_daemon_version", "version"))
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
  }

  class DaemonStopped : FieldListDescription() {
    /**
     * Uptime here is in seconds, unlike DaemonDisconnected's uptime_ms: 90 here would be 90000
     * there.
     */
    var uptimeSeconds by field(EventFields.Long("uptime_seconds"))
    var cpuArch by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
    var os by field(EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex))
    var osVersion by field(EventFields.StringValidatedByRegexp("os_version", "version"))
  }
  // endregion
}
