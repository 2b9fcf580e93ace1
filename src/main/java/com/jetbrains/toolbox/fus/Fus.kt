/*
 * Declares a usage-statistics schema: named event groups, each with a version, a counter or state
 * type, and the events it accepts with their field types and allowed values. Counters and States
 * are the two collections; each group object subclasses the inner FusGroup of its collection, so
 * its EventLogGroup picks up that collection's type without passing it. Kotlin objects initialize
 * on first access, so a group's events are created only when its object is first touched, in
 * declaration order. Each collection's groups getter touches every group it lists, which
 * initializes all of them. Field layouts come either from inline EventFields descriptors or from a
 * lambda returning a FusFieldDescriptions type, and many events share one such type.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventId3
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.settings.Theme
import java.util.Locale

/**
 * Holds no state of its own; it only namespaces the two collections and the base types their
 * groups share.
 */
object Fus {
  /**
   * The type given here is the only thing a collection passes to its groups. The collection keeps
   * no list of them, so each subclass spells its groups out in its own groups getter.
   */
  abstract class GroupCollection(val type: EventLogGroup.Type) {
    /**
     * Being inner, FusGroup can only be built with an enclosing GroupCollection instance. Objects
     * nested inside Counters or States get that instance implicitly, and that is how they receive
     * COUNTER or STATE. Groups that omit version get 1, and groups that omit description get null.
     */
    abstract inner class FusGroup(
      id: String,
      description: String? = null,
      version: Int = 1,
    ) {
      /**
       * The superclass constructor runs before a subclass's property initializers, so group
       * already exists when every event property below calls registerEvent on it.
       */
      val group = EventLogGroup(id, version, type, description)
    }
  }

  /**
   * Every group nested here is built with the COUNTER type. The groups getter at the end lists all
   * fifteen of them.
   */
  object Counters: GroupCollection(EventLogGroup.Type.COUNTER) {

    /**
     * Version 10. Each action takes its fields from a FusFieldDescriptions type; rollback and
     * skip.update share ToolActionFromTo, so changing that type changes both events.
     */
    object ToolAction : FusGroup(
      id = "toolbox.tool.action",
      version = 10,
      description = "The metric tracks what users do with tools: install, launch, update, downgrade and uninstall. 💬 TBX-4096, TBX-8923, TBX-12202, TBX-19149"
    ) {

      val install = group.registerEvent(
        eventId = "install",
        { FusFieldDescriptions.ToolActionInstall() }
      )

      val uninstall = group.registerEvent(
        eventId = "uninstall",
        { FusFieldDescriptions.ToolActionUninstall() }
      )

      val launch = group.registerEvent(
        "launch",
        { FusFieldDescriptions.ToolActionLaunch() },
        description = "The event is logged when Toolbox starts a tool process through its own launch pipeline. " +
            "Tools started outside Toolbox (OS shortcuts, Spotlight, Start menu) are only discovered, not counted here."
      )

      val update = group.registerEvent(
        eventId = "update",
        { FusFieldDescriptions.ToolActionUpdate() }
      )
      /**
       * Private, so it cannot be logged from outside ToolAction, but it is still registered on
       * group when the object initializes, like the public events.
       */
      private val Reinstall = group.registerEvent(
        eventId = "reinstall",
        { FusFieldDescriptions.ToolActionReinstall() }
      )

      private val Rollback = group.registerEvent(
        eventId = "rollback",
        { FusFieldDescriptions.ToolActionFromTo() }
      )

      /**
       * Uses the WithProgress variant of the from/to fields, unlike rollback and skip.update,
       * which use the plain ToolActionFromTo.
       */
      val downgrade = group.registerEvent(
        eventId = "downgrade",
        { FusFieldDescriptions.ToolActionWithProgressFromTo() }
      )

      private val SkipUpdate = group.registerEvent(
        eventId = "skip.update",
        { FusFieldDescriptions.ToolActionFromTo() }
      )
    }

    /**
     * Version 2. Its single event declares its fields inline instead of through a
     * FusFieldDescriptions type.
     */
    object Account : FusGroup(
      id = "toolbox.account",
      version = 2,
      description = "The metric tracks user actions with various accounts. 💬 TBX-6765"
    ) {
      /**
       * Both fields are enums drawn from FusEnums. Their order here fixes the order of values the
       * event takes, as the explicit EventId3 type on UI.jetBrainsAccount shows for a three-field
       * event.
       */
      val login =  group.registerEvent(
        "login",
        EventFields.Enum("account", FusEnums.Account::class.java),
        EventFields.Enum("method", FusEnums.LoginMethod::class.java)
      )
    }

    /**
     * Version 5. Its two events use separate descriptor types, so their fields can differ.
     */
    object Extension: FusGroup(
      id = "toolbox.extension",
      version = 5,
      description = "The metric tracks the extension functionality usages. 💬 TBX-4096"
    ) {
      val navigate = group.registerEvent(
        "navigate",
        { FusFieldDescriptions.Extension() }
      )

      val project = group.registerEvent(
        "project",
        { FusFieldDescriptions.ExtensionProject() }
      )
    }

    /**
     * No version is given, so this group keeps FusGroup's default of 1.
     */
    object IdeIntegration: FusGroup(
      id = "toolbox.ide.integration",
      description = "The metric track user actions with IDE integration. 💬 TBX-6252"
    ) {
      val notification = group.registerEvent(
        "notification",
        { FusFieldDescriptions.Notification() }
      )

      /**
       * size is a Long while count is an Int, so a summed size that exceeds Int range still fits,
       * while the directory count stays within Int.
       */
      val deleteLeftoverDirectories = group.registerEvent(
        "delete.leftover.directories",
        EventFields.Long(
          name = "size"
        ),
        EventFields.Int(
          name = "count"
        )
      )
    }

    /**
     * Version 4. Four of its eight events are private, so only heartbeat and the three window
     * events can be logged from outside.
     */
    object Performance: FusGroup(
      id = "toolbox.performance",
      version = 4,
      description = "The metric tracks basic Toolbox App Activities. 💬 TBX-4096."
    ) {

      private val Cpu = group.registerEvent(
        "cpu",
        { FusFieldDescriptions.CpuPerformance() }
      )

      /**
       * The event id and its single enum field share the name uptime; the enum's values come from
       * FusEnums.Uptime.
       */
      private val uptime = group.registerEvent(
        "uptime",
        EventFields.Enum("uptime", FusEnums.Uptime::class.java)
      )

      /**
       * Registered with an id only, so logging it carries no fields beyond the event itself.
       */
      val heartbeat = group.registerEvent(
        "heartbeat",
      )

      private val memory = group.registerEvent(
        "memory",
        { FusFieldDescriptions.MemoryPerformance() }
      )

      /**
       * The event id carries a deprecated suffix that the property name lacks, so tracing it in
       * reports needs the id, not the property name.
       */
      val windowActivated = group.registerEvent(
        "window.activated.deprecated",
        description = "Event is triggered when com.jetbrains.toolbox.WindowManager.showWindow is called. Such calls are deprecated and we should get rid of them"
      )

      val windowDeactivated = group.registerEvent(
        "window.deactivated",
        description = "Event is triggered when com.jetbrains.toolbox.WindowManager.hideWindow is called. Such calls are deprecated and we should get rid of them"
      )

      val windowDisposed = group.registerEvent(
        "window.disposed",
        description = "Event is triggered when com.jetbrains.toolbox.WindowManager.disposeWindow is called. Such calls are deprecated and we should get rid of them"
      )

      /**
       * Private like Cpu, uptime and memory, and its fields come from StepDuration.
       */
      private val stepDuration = group.registerEvent("step.duration",
        { FusFieldDescriptions.StepDuration() }
      )
    }

    /**
     * Version 2. All six events are private and share SkiaAnalytics, so they carry the same fields
     * and differ only by event id. Changing SkiaAnalytics reshapes every one of them.
     */
    object Skia: FusGroup(
      id = "toolbox.skia",
      version = 2,
      description = "Skia layer analytics. 💬 TBX-8303"
    ) {
      private val RendererInit = group.registerEvent(
        "renderer.init",
        { FusFieldDescriptions.SkiaAnalytics() }
      )

      private val RendererDeviceChosen = group.registerEvent(
        "renderer.device.chosen",
        { FusFieldDescriptions.SkiaAnalytics() }
      )

      private val DeviceInit = group.registerEvent(
        "device.init",
        { FusFieldDescriptions.SkiaAnalytics() }
      )

      private val DeviceContextInit = group.registerEvent(
        "device.context.init",
        { FusFieldDescriptions.SkiaAnalytics() }
      )

      private val DeviceBeforeFirstFrameRender = group.registerEvent(
        "device.before.first.frame.render",
        { FusFieldDescriptions.SkiaAnalytics() }
      )

      private val DeviceAfterFirstFrameRender = group.registerEvent(
        "device.after.first.frame.render",
        { FusFieldDescriptions.SkiaAnalytics() }
      )
    }

    /**
     * Version 23, the highest of the counter groups. Many events here share descriptor types, so
     * changing one of those types reshapes several events at once.
     */
    object UI: FusGroup(
      id = "toolbox.ui",
      version = 23,
      description = "The metric track user actions in UI. 💬 TBX-4988, TBX-5360"
    ) {
      /**
       * Three enum fields: action and generator, as used across this group, plus a notification
       * type.
       */
      val notifications = group.registerEvent(
        eventId = "notifications",
        EventFields.Enum("action", FusEnums.UIAction::class.java),
        EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
        EventFields.Enum("type", FusEnums.NotificationType::class.java)
      )

      /**
       * UIToolAction also backs installedTools, toolOpenWebsite, whatsNew and
       * freeNonCommercialUse, so those five events always carry identical fields.
       */
      val availableTools = group.registerEvent(
        eventId = "available.tools",
        { FusFieldDescriptions.UIToolAction() }
      )

      val installedToolsPopup = group.registerEvent(
        eventId = "installed.tools.popup",
        { FusFieldDescriptions.UIPopupEvent() }
      )

      val installedTools = group.registerEvent(
        eventId = "installed.tools",
        { FusFieldDescriptions.UIToolAction() }
      )

      /**
       * The event id is tools.settings, and it shares UISettings with selfSettings.
       */
      val toolSettings = group.registerEvent(
        eventId = "tools.settings",
        { FusFieldDescriptions.UISettings() }
      )

      val toolOpenWebsite = group.registerEvent(
        eventId = "tools.open.website",
        { FusFieldDescriptions.UIToolAction() }
      )

      /**
       * The explicit EventId3 type pins the three value types in field order: two enums, then the
       * windowId string. That string is limited to allowedWindowIds, which window-related events
       * elsewhere in this file also use.
       */
      val jetBrainsAccount: EventId3<FusEnums.UIAction, FusEnums.UIGenerator, String> = group.registerEvent(
        eventId = "jetbrains.account",
        EventFields.Enum("action", FusEnums.UIAction::class.java),
        EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
        EventFields.String("windowId", allowedWindowIds),
        description = "The event is logged when user performs some account related actions"
      )

      val leftoverIDEDirectories = group.registerEvent(
        eventId = "leftover.ide.dirs",
        { FusFieldDescriptions.UILeftoverDirectories() }
      )

      val frontendToolsCleanup = group.registerEvent(
        eventId = "frontend.cleanup",
        { FusFieldDescriptions.UIFrontendToolsCleanup() }
      )

      val selfSettings = group.registerEvent(
        eventId = "self.settings",
        { FusFieldDescriptions.UISettings() }
      )

      val onboarding = group.registerEvent(
        eventId = "onboarding",
        { FusFieldDescriptions.UIOnboarding() }
      )

      val selfTabs = group.registerEvent(
        eventId = "self.tabs",
        EventFields.Enum("action", FusEnums.UIAction::class.java),
        EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
      )

      /**
       * UITabAction is shared with tools, recents and services, so all four tab events carry the
       * same fields.
       */
      val projects = group.registerEvent(
        eventId = "projects",
        { FusFieldDescriptions.UITabAction() }
      )

      val tools = group.registerEvent(
        eventId = "tools",
        { FusFieldDescriptions.UITabAction() }
      )

      val recents= group.registerEvent(
        eventId = "recents",
        { FusFieldDescriptions.UITabAction() }
      )

      val services = group.registerEvent(
        eventId = "services",
        { FusFieldDescriptions.UITabAction() }
      )

      val whatsNew= group.registerEvent(
        eventId = "whats.new",
        { FusFieldDescriptions.UIToolAction() }
      )

      /**
       * duration is an Int of milliseconds, and screen only accepts the names listed below. A new
       * screen must have its name added here to fall within the allowed values.
       */
      val freeze = group.registerEvent(
        eventId = "freeze",
        EventFields.Int(
          name = "duration",
          description = "Frame duration in milliseconds"
        ),
        EventFields.String(
          name = "screen",
          allowedValues = listOf(
            "Main",
            "Settings",
            "TestWhatsNew",
            "InstalledToolMeta",
            "NewAvailableTool",
            "NewToolVersions",
            "ThirdParty",
            "KitchenSink",
            "EndUserAgreement",
            "LicenseAgreement",
            "ProposeInstall",
            "ProposeEnterpriseConfig",
            "WhatsNewInAvailableTool",
            "WhatsNewInInstalledTool",
            "WhatsNewInApp",
            "WhatsNewInCurrentApp",
            "LeftoverIDEDirectories",
            "FrontendToolCleanup",
            "Onboarding",
            "GatewayPlugins",
            "GatewayProvider",
            "GatewayEnvironment",
            "GatewayUiPage"
          )
        ),
        EventFields.String("windowId", allowedWindowIds),
        description = "The event is logged when UI is freezed for a period of time"
      )

      /**
       * Same action-and-generator enum pair as selfTabs and thirdPartySoftware, declared inline
       * each time instead of through a shared descriptor.
       */
      val VMOptions = group.registerEvent(
        eventId = "tools.vmoptions",
        EventFields.Enum("action", FusEnums.UIAction::class.java),
        EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
      )


      val thirdPartySoftware = group.registerEvent(
        eventId = "third.party.software",
        EventFields.Enum("action", FusEnums.UIAction::class.java),
        EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
      )

      val mainMenu = group.registerEvent(
        "main.menu",
        { FusFieldDescriptions.MainMenu() },
        description = "This event is logged when the user clicks on the items in the main menu or initiates other available actions: login, troubleshoot, etc. 💬 TBX-15359"
      )

      /**
       * This and the next two sidebar events carry no fields; only the event id tells click,
       * double-click and drag apart.
       */
      val mainSidebarToggleButtonClick = group.registerEvent(
        "main.sidebar.toggle.button.click",
        description = "The event is logged when user clicks on the toggle button to expand/collapse the main sidebar (compact <-> full). 💬 TBX-15376"
      )

      val mainSidebarDoubleClick = group.registerEvent(
        "main.sidebar.double.click",
        description = "The event is logged when user double-clicks the main sidebar's drag handle, which leads to expanding/collapsing it (compact <-> full). 💬 TBX-15376"
      )

      val mainSidebarDrag = group.registerEvent(
        "main.sidebar.drag",
        description = "The event is logged when user drags the main sidebar's drag handle, which makes it enter one of three predefined states: hidden, compact (icons only), and full (icons with text). 💬 TBX-15376"
      )

      /**
       * UISubscriptionAction backs this event and the two link events below, so all three report
       * the same fields.
       */
      val availableSubscriptions = group.registerEvent(
        "available.subscriptions",
        { FusFieldDescriptions.UISubscriptionAction() },
        description = "The event is logged when a user opens the overview screen of an available subscription. 💬 TBX-14972"
      )

      val availableSubscriptionsOpenLink = group.registerEvent(
        "available.subscriptions.link",
        { FusFieldDescriptions.UISubscriptionAction() },
        description = "The event is logged when a user clicks the `Get %subscription_name%` CTA on the overview screen of an available subscription. 💬 TBX-14972"
      )

      val availableSubscriptionsOpenToolLink = group.registerEvent(
        "available.subscriptions.tool.link",
        { FusFieldDescriptions.UISubscriptionAction() },
        description = "The event is logged when a user clicks a tool entry on the overview screen of an available subscription. 💬 TBX-14972"
      )

      /** Logs Services navigation to external page. */
      val servicesOpenWebsite = group.registerEvent("services.open.website", { FusFieldDescriptions.UIServiceAction() })

      /**
       * Unlike most ids here, this one mixes a camelCase segment into the dot-separated form.
       */
      val freeNonCommercialUse = group.registerEvent(
        "tools.freeNonCommercialUse",
        { FusFieldDescriptions.UIToolAction() }
      )
    }

    /**
     * Version 4. Handled and failed URLs report which handler class was involved, while
     * urlNoHandler carries no field.
     */
    object UrlHandling: FusGroup(
      id = "toolbox.url.handling",
      version = 4,
      description = "The metric tracks url handlers that handled a particular jetbrains:// url or if toolbox failed to handle a url. 💬 TBX-16006"){
      /**
       * The allowed values for handler_class_fqdn, used by both urlHandled and urlFailed. They are
       * plain strings, so renaming or moving a listed class does not update them. The nested
       * handler is written with a dot before Impl, so a reported name must use that same form to
       * match.
       */
      private val knownFQDNs = listOf(
        "com.jetbrains.toolbox.accounts.AccountManager",
        "com.jetbrains.toolbox.accounts.AccountManagerImpl",
        "com.jetbrains.toolbox.enterprise.EnterpriseReauthenticationProtocolHandler",
        "com.jetbrains.toolbox.gateway.GatewayProtocolHandler",
        "com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler",
        "com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager",
        "com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl",
        "com.jetbrains.toolbox.air.AirProtocolHandler",
        "com.jetbrains.toolbox.feedjet.FeedjetManager",
        "com.jetbrains.toolbox.protocolhandler.InternalModeProtocolHandler",
        "com.jetbrains.toolbox.gateway.ssh.RemoteDevConnectionProtocolHandler",
        "com.jetbrains.toolbox.accounts.AccountProvider",
        "com.jetbrains.toolbox.accounts.AccountProviderImpl",
        "com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl",
        "com.jetbrains.toolbox.gateway.auth.PluginAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.GoogleAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.enterprise.ToolboxEnterpriseAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.space.SpaceAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.space.SpaceAccountProvider",
        "com.jetbrains.toolbox.accounts.space.SpaceAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider",
        "com.jetbrains.toolbox.accounts.enterprise.ToolboxEnterpriseAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.JetBrainsAccountProvider",
        "com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.GoogleAccountProvider",
        "com.jetbrains.toolbox.accounts.GoogleAccountProviderImpl",
        "com.jetbrains.toolbox.accounts.space.SpaceLoginProtocolHandler",
        "com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler.Impl",
        "com.jetbrains.toolbox.jbclient.JBClientProtocolHandler",
        "com.jetbrains.toolbox.tools.ToolManagerProtocolHandler",
        "com.jetbrains.toolbox.educational.EducationalProtocolHandler"
      )

      /**
       * The reported class name must be one of knownFQDNs.
       */
      val urlHandled = group.registerEvent("url.handled", EventFields.String("handler_class_fqdn", knownFQDNs))

      val urlFailed = group.registerEvent("url.failed", EventFields.String("handler_class_fqdn", knownFQDNs))

      /**
       * Takes no fields, since no handler class exists to report.
       */
      val urlNoHandler = group.registerEvent("url.no.handler")
    }

    /**
     * No version is given, so it stays at 1. Three of its four events key on a promotion id drawn
     * from allowedPromotionIds.
     */
    object Promotions: FusGroup(
      id = "toolbox.promotions",
      description = "Tracks eligibility and engagement with targeted in-app promotion banners. 💬 TBX-19032"
    ) {
      /**
       * Public and shared by shown, ctaClicked and dismissed. It holds a single id, so each new
       * promotion needs its id added here.
       */
      val allowedPromotionIds = listOf("air-web")

      /**
       * Its fields come from PromotionEligibilityEvaluated, not from the promotion id list used by
       * the other three events.
       */
      val eligibilityEvaluated =
        group.registerEvent(
          "eligibility_evaluated",
          { FusFieldDescriptions.PromotionEligibilityEvaluated() },
          description = "Records the outcome of a promotion eligibility evaluation. The 'result' tells if the " +
              "account is eligible for the promotion, and 'reason' why not"
        )

      val shown = group.registerEvent(
        "shown",
        EventFields.String(name = "promotion_id", allowedValues = allowedPromotionIds),
        description = "Records when Toolbox shows the promotion banner to the user"
      )

      /**
       * Adds a PromotionCtaType enum after the promotion id, so it is the only event here with two
       * fields.
       */
      val ctaClicked = group.registerEvent(
        "cta_clicked",
        EventFields.String(name = "promotion_id", allowedValues = allowedPromotionIds),
        EventFields.Enum("type", FusEnums.PromotionCtaType::class.java),
        description = "Records when the user clicks a call to action in the promotion banner. " +
            "The 'type' shows which of the two banner actions was clicked: primary or secondary"
      )

      val dismissed = group.registerEvent(
        "dismissed",
        EventFields.String(name = "promotion_id", allowedValues = allowedPromotionIds),
        description = "Records when the user explicitly closes the promotion banner"
      )
    }

    /**
     * Version 4. Every event takes a dedicated FusFieldDescriptions type, and none of those types
     * is shared with another event in this group.
     */
    object Enterprise: FusGroup(
      id = "toolbox.enterprise.configuration.performance",
      version = 4,
      description = "The metric tracks performance of various configurators related to enterprise to benchmark their efficiency"
    ) {
      val toolConfigurator = group.registerEvent("tool.configurator", { FusFieldDescriptions.EnterpriseToolConfigurator() })
      val refresh = group.registerEvent("refresh", { FusFieldDescriptions.EnterpriseRefresh() })
      val toolReconfigurator = group.registerEvent("tool.reconfigurator", { FusFieldDescriptions.EnterpriseToolReconfigurator() })
      val toolOptions = group.registerEvent("tool.options", { FusFieldDescriptions.EnterpriseToolOptions() })
      val vmOptions = group.registerEvent("vm.options", { FusFieldDescriptions.EnterpriseVmOptions() })
      val disabledPlugins = group.registerEvent("disabled.plugins", { FusFieldDescriptions.EnterpriseDisabledPlugins() })
      val pluginsDownload = group.registerEvent("plugins.download", { FusFieldDescriptions.EnterprisePluginsDownload() })
      /**
       * Its descriptor is EnterpriseDownloadResult, while the HEAD and GET request events below
       * each have their own request descriptor.
       */
      val pluginDownloadResult = group.registerEvent(
        "plugin.download.result",
        { FusFieldDescriptions.EnterpriseDownloadResult() },
        description = "Result of plugin download request"
      )
      val pluginHeadRequest = group.registerEvent(
        "plugin.head.request",
        { FusFieldDescriptions.EnterprisePluginHeadRequest() },
        description = "HTTP HEAD request metrics for plugin downloads"
      )
      val pluginGetRequest = group.registerEvent(
        "plugin.get.request",
        { FusFieldDescriptions.EnterprisePluginGetRequest() },
        description = "HTTP GET request metrics for plugin downloads"
      )
      /**
       * This and the two following configuration-step events each use a separate descriptor type.
       */
      val disabledPluginsConfigurationStep =
        group.registerEvent("disabled.plugins.configuration.step",
                            { FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep() })

      val requiredPluginsConfigurationStep =
        group.registerEvent("required.plugins.configuration.step",
                            { FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep() })

      val vmOptionsConfigurationStep =
        group.registerEvent("vm.options.configuration.step",
                            { FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep() })
    }

    /**
     * No version is given, so it stays at 1. Each of its three events uses a different Educational
     * descriptor.
     */
    object Educational: FusGroup(
      id = "toolbox.educational",
      description = "The metric tracks stages of opening JetBrains Academy courses via Toolbox App") {
      val openCourseRequest = group.registerEvent(
        "open.course.request",
        { FusFieldDescriptions.EducationalAction() },
        description = "Toolbox App started to process event to open JetBrains Academy course"
      )

      val toolInstallation = group.registerEvent(
        "tool.installation",
        { FusFieldDescriptions.EducationalToolInstallationAction() },
        description = "Tool used for course opening"
      )

      val openCourseDialog = group.registerEvent(
        "open.course.dialog",
        { FusFieldDescriptions.EducationalOpenCourseAction() },
        description = "Toolbox App invoked command to show Open Course dialog in the tool"
      )
    }

    /**
     * Version 4. Install and uninstall share PluginEvent, so both report the same fields.
     */
    object Plugins: FusGroup(
      id = "toolbox.plugins",
      version = 4,
      description = "The metric tracks plugin usages. 💬 TBX-12837"
    ) {
      val pluginInstalled = group.registerEvent("plugin.installed",
        { FusFieldDescriptions.PluginEvent() }
      )

      val pluginUninstalled = group.registerEvent("plugin.uninstalled",
        { FusFieldDescriptions.PluginEvent() }
      )
    }

    /**
     * Version 5. RemoteDevEnvironmentAndToolEvent backs four events, and
     * RemoteDevEnvironmentHintEvent backs both suggestion events.
     */
    object RemoteDev: FusGroup(
      id = "toolbox.remdev",
      version = 5,
      description = "The metric tracks various actions with remote development. 💬 TBX-12837"
    ) {
      val environmentConnected = group.registerEvent("environment.connected",
        { FusFieldDescriptions.RemoteDevEnvironmentConnectionSuccessEvent() })

      /**
       * The event id uses camelCase after the dot, unlike the dot-separated environment.connected
       * and environment.disconnected.
       */
      val environmentConnectionFailed = group.registerEvent(
        "environment.connectionFailed",
        { FusFieldDescriptions.RemoteDevEnvironmentConnectionIssueEvent() }
      )

      val environmentDisconnected = group.registerEvent(
        "environment.disconnected",
        { FusFieldDescriptions.RemoteDevEnvironmentDisconnectionEvent() }
      )

      val ideConnectionRequested = group.registerEvent(
        "ide.connection.requested",
        { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() }
      )

      val ideDisconnected = group.registerEvent(
        "ide.disconnected",
        { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() }
      )

      val suggestedEnvironmentAccepted = group.registerEvent(
        "environment.suggestion.accepted",
        { FusFieldDescriptions.RemoteDevEnvironmentHintEvent() }
      )

      val suggestedEnvironmentDeclined = group.registerEvent(
        "environment.suggestion.declined",
        { FusFieldDescriptions.RemoteDevEnvironmentHintEvent() }
      )

      val remoteToolClick = group.registerEvent(
        "remote.tool.click",
        { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() }
      )

      val remoteProjectClick = group.registerEvent(
        "remote.project.click",
        { FusFieldDescriptions.RemoteDevProjectClickEvent() }
      )

      val existingClientActivation = group.registerEvent(
        "existing.client.activation",
        { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() }
      )
    }

    /**
     * Version 5. Shown, closed and open-in-main-window events restrict windowId to
     * allowedWindowIds.
     */
    object WindowManagement: FusGroup(
      id = "toolbox.windowManagement",
      version = 5,
      description = "The metric tracks events related to Window Management. 💬 TBX-4039"
    ) {
      /**
       * Private and fieldless, so it cannot be logged from outside this object.
       */
      private val QuickAccessStartChat = group.registerEvent(
        "quick.access.start.chat",
        description = "User pressed 'send' button in the Quick Access popup."
      )

      val windowShownEvent = group.registerEvent(
        "window.shown",
        EventFields.String("windowId", allowedWindowIds),
        description = "Reports that window is shown. Only specific windows are reported."
      )

      val windowClosedEvent = group.registerEvent(
        "window.closed",
        EventFields.String("windowId", allowedWindowIds),
        description = "Reports that window is closed. Only specific windows are reported."
      )

      val trayIconAction = group.registerEvent(
        "tray.action.triggered",
        EventFields.Enum("action", FusEnums.TrayIconActions::class.java),
        description = "User clicked on tray widget icon."
      )

      val openInMainWindowAction = group.registerEvent(
        "open.in.main.window.action",
        EventFields.String("windowId", allowedWindowIds),
        description = "Action 'Open in Main Window' is triggered."
      )

      /**
       * The shortcut field must match the regex case-insensitively: one or more modifiers each
       * followed by a plus, then exactly one key. For example, Ctrl+Shift+F12 passes because F12
       * matches F followed by one or two digits. Ctrl+Shift fails because Shift is not in the key
       * alternatives and a single word character cannot cover it. F5 alone fails because at least
       * one modifier is required. The escaped dollar sign in the Kotlin string becomes the end
       * anchor.
       */
      val globalShortcut = group.registerEvent(
        "global.shortcut.triggered",
        EventFields.Enum("action", FusEnums.GlobalShortcutActions::class.java),
        EventFields.StringValidatedByInlineRegexp(
          name = "shortcut",
          regexp = "(?i)^((ctrl|alt|shift|command|meta|cmd|win|option)\\+)+(\\w|F\\d{1,2}|[,.\\-/;'\\[\\]=`\\\\]|esc|tab|space|insert|delete|home|end|pageup|pagedown|backspace|enter|escape)\$"
        ),
        description = "Global shortcut is triggered."
      )
    }

    /**
     * Version 8. Each of its four events has its own Daemon descriptor type.
     */
    object Daemon : FusGroup(
      id = "toolbox.daemon.lifecycle",
      version = 8,
      description = "The metric tracks Toolbox daemon lifecycle events: start, stop, heartbeats, and connection state. 💬 TBX-7729"
    ) {
      val launchAttempt = group.registerEvent(
        eventId = "jetbrainsd.attempt",
        { FusFieldDescriptions.DaemonConnectionAttempt() },
        description = "Daemon launch/connect attempt"
      )

      val connected = group.registerEvent(
        eventId = "jetbrainsd.connected",
        { FusFieldDescriptions.DaemonConnected() },
        description = "Daemon client is connected"
      )

      val disconnected = group.registerEvent(
        eventId = "jetbrainsd.disconnected",
        { FusFieldDescriptions.DaemonDisconnected() },
        description = "Daemon client is disconnected"
      )

      val heartbeat = group.registerEvent(
        eventId = "jetbrainsd.heartbeat",
        { FusFieldDescriptions.DaemonHeartbeat() },
        description = "Periodic heartbeat with daemon metrics"
      )
    }


    /**
     * A getter, so each call builds a new list. Reading it initializes every counter group object
     * and so registers all their events, private ones included. It lists all fifteen groups
     * declared in Counters. Names here resolve to Counters' own nested objects, so UI, Plugins and
     * RemoteDev are the counter groups, not the same-named ones in States.
     */
    val groups: List<EventLogGroup> get() = listOf(
      Account.group,
      Daemon.group,
      Enterprise.group,
      Educational.group,
      Extension.group,
      IdeIntegration.group,
      Performance.group,
      Skia.group,
      ToolAction.group,
      UI.group,
      Plugins.group,
      RemoteDev.group,
      WindowManagement.group,
      UrlHandling.group,
      Promotions.group
    )

  }

  /**
   * Every group nested here is built with the STATE type. The groups getter at the end lists all
   * eight of them.
   */
  object States: GroupCollection(EventLogGroup.Type.STATE) {
    /**
     * Shares its simple name with Counters.UI but has its own group id. Its
     * available.subscriptions event therefore does not clash with the counter event of the same
     * id.
     */
    object UI: FusGroup(
      id = "toolbox.ui.states",
      version = 8,
      description = "The metric tracks various states of the UI, e.g., currently selected tab on the main page, etc. 💬 TBX-5621"
    ) {
      /**
       * The enum is the settings Tab type itself, not a FusEnums type, so changing Tab's constants
       * changes the values this field can report.
       */
      val tabs = group.registerEvent(
        "widget.tabs.selected",
        EventFields.Enum("value", Tab::class.java),
        description = "The event tracks the currently selected tab in the widget."
      )

      /**
       * Reports whether the section is expanded, together with a windowId limited to
       * allowedWindowIds.
       */
      val availableSubscriptions = group.registerEvent(
        "available.subscriptions",
        EventFields.Boolean("section_expanded"),
        EventFields.String("windowId", allowedWindowIds),
        description =
          "The event tracks the state of the available subscriptions section. It is tracked only if visible, which is when the user is not logged in with their enterprise account " +
              "and doesn't have an active APP subscription. 💬 TBX-14972"
      )

      val mainWindowState = group.registerEvent(
        "main.window.state",
        { FusFieldDescriptions.UIMainWindowState() },
        description = "The event tracks the main window size via width/height ranges. 💬 TBX-15980"
      )

      val mainSidebarState = group.registerEvent(
        "main.sidebar.state",
        { FusFieldDescriptions.UISidebarAction() },
        description = "The event tracks the main sidebar state (hidden, compact, full) in the app. 💬 TBX-15376"
      )
    }

    /**
     * Version 4. The name and architecture fields use fixed string lists, while version relies on
     * regex validation.
     */
    object OperatingSystem: FusGroup(
      id = "toolbox.os",
      version = 4,
      description = "The metric reports the operational system name and version. 💬 TBX-4096."
    ) {
      /**
       * Only these three OS names are listed, so any other name falls outside the allowed values.
       */
      val name = group.registerEvent(
        "name",
        EventFields.String("name", listOf("Linux", "Mac OS X", "Windows"))
      )

      /**
       * Only x64 and arm64 are listed as allowed values.
       */
      val architecture = group.registerEvent(
        "architecture",
        EventFields.String("architecture", listOf("x64", "arm64"))
      )

      /**
       * os is checked against the inline pattern held in operatingSystemFlavourRegex. os_version
       * goes through StringValidatedByRegexp with the string version instead of an inline pattern.
       */
      val version = group.registerEvent(
        "version",
        EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex),
        EventFields.StringValidatedByRegexp("os_version", "version")
      )

      /**
       * Uses the reified generic form of EventFields.Enum, so the enum class comes from the type
       * argument rather than a class literal.
       */
      val keychain = group.registerEvent("keychain", EventFields.Enum<FusEnums.KeychainBackend>("backend"))
    }

    /**
     * Version 8. Local and remote project counts use different descriptors, LocalProjects and
     * Projects.
     */
    object Common: FusGroup(
      id = "toolbox.common.states",
      version = 8,
      description = "The metric reports which IDE users have installed on machine and how many projects they use. 💬 TBX-4096."
    ) {
      val localProjectCount = group.registerEvent(
        "projects.amount",
        { FusFieldDescriptions.LocalProjects() }
      )

      val installedTools = group.registerEvent(
        "tools.installed",
        { FusFieldDescriptions.Tool() }
      )

      /**
       * Private, with two Int fields, so it cannot be logged from outside Common.
       */
      private val Services = group.registerEvent(
        eventId = "services",
        EventFields.Int("datalore"),
        EventFields.Int("space"))

      val remoteProjectCount = group.registerEvent(
        "remote.projects.amount",
        { FusFieldDescriptions.Projects() }
      )

      /**
       * Two Int counts: all installed tools and the manually installed ones.
       */
      val toolCount = group.registerEvent(
        eventId = "tools.amount",
        EventFields.Int("installed"),
        EventFields.Int("manually_installed")
      )
    }

    /**
     * Version 19. Most events declare their fields inline, and several convert enum values before
     * reporting them.
     */
    object Settings: FusGroup(
      id = "toolbox.settings",
      version = 19,
      description = "The metric tracks state of settings fields. 💬 TBX-4096, TBX-4359, TBX-4259, TBX-19020"
    ) {

      /**
       * Pairs the UI language enum with a Boolean saying whether tools are localized too.
       */
      val language = group.registerEvent(
        "language",
        EventFields.Enum("value", UILanguage::class.java),
        EventFields.Boolean("localize_tools")
      )

      val region = group.registerEvent(
        "region",
        EventFields.Enum("region", UIRegion::class.java)
      )

      val proxy = group.registerEvent(
        "proxy",
        EventFields.Enum("value", ProxyType::class.java, transform = { it.name.lowercase(Locale.ROOT) })
      )

      /**
       * The value field goes through the transform below, while resolved_value reports the Theme
       * enum without one. An explicitly chosen theme may therefore appear in both fields, while
       * System appears as Auto in value.
       */
      val theme = group.registerEvent(
        "theme",
        EventFields.Enum("value", Theme::class.java, transform = {
          when (it) {
            // Only System is renamed. Every other Theme constant is reported through its toString.
            Theme.System -> "Auto"
            else -> it.toString()
          }
        }),
        EventFields.Enum("resolved_value", Theme::class.java)
      )

      /**
       * Pairs which settings field is described, from ToolboxSettingsField, with its State value.
       */
      val toolbox = group.registerEvent(
        "toolbox",
        EventFields.Enum("field", FusEnums.ToolboxSettingsField::class.java),
        EventFields.Enum("state", FusEnums.State::class.java)
      )

      val tools = group.registerEvent(
        "tools",
        { FusFieldDescriptions.ToolSettings() }
      )
    }

    /**
     * Version 5. The Boolean fields pass their explanation as the second positional argument, and
     * licenses uses a lambda field type outside FusFieldDescriptions.
     */
    object User: FusGroup(
      id = "toolbox.user.states",
      version = 5,
      description = "The metric tracks various states of users, e.g., if user is authenticated or not, etc. 💬 TBX-4353"
    ) {
      val authenticated = group.registerEvent(
        "user.authenticated",
        EventFields.Boolean("jba"),
        EventFields.Boolean("space"),
        EventFields.Boolean("tbe", "true if the user's account is managed by their respective company, is a so called `enterprise` user")
      )

      val subscriptions = group.registerEvent(
        "user.subscriptions",
        EventFields.Boolean("app", "true if user has the APP subscription in JetBrains Account"),
        EventFields.Boolean("dul", "true if user has the DUL subscription in JetBrains Account")
      )

      /**
       * Its fields come from LicenseEventField, not from a FusFieldDescriptions type.
       */
      val licenses = group.registerEvent(
        "user.licenses",
        { LicenseEventField() },
        description = "The metric tracks active licenses a user has. 💬 TBX-15853"
      )
    }

    /**
     * No version is given, so it stays at 1. Its one event reports leftover directory totals as
     * state, not as counters.
     */
    object Storage: FusGroup(
      id = "toolbox.storage.states",
      description = "The metric reports how much storage space do various tools take. 💬 TBX-706."
    ) {
      /**
       * size is a Long, while the tool and version counts are Ints.
       */
      val leftoverIDEDirectories = group.registerEvent(
        "leftover.ide.directories",
        EventFields.Long(
          name = "size"
        ),
        EventFields.Int(
          name = "tools"
        ),
        EventFields.Int(
          name = "versions"
        )
      )
    }

    /**
     * Version 4. It holds one event whose fields come from InstalledPluginsList.
     */
    object Plugins: FusGroup(
      id = "toolbox.plugins.states",
      version = 4,
      description = "The metric tracks various states related to installed plugins. 💬 TBX-12837"
    ) {
      val installedPlugins = group.registerEvent("plugins.installed",
        { FusFieldDescriptions.InstalledPluginsList() }
      )
    }

    /**
     * Version 4. Environment and plugin statistics each use their own descriptor type.
     */
    object RemoteDev: FusGroup(
      id = "toolbox.remdev.states",
      version = 4,
      description = "The metric tracks various states of remote development, e.g., enabled plugins, environment counts per plugin, etc. 💬 TBX-12837"
    ) {
      val environmentStatistics = group.registerEvent(
        "environment.statistics",
        { FusFieldDescriptions.RemoteDevEnvironmentStatistics() }
      )

      val pluginStatistics = group.registerEvent(
        "plugin.statistics",
        { FusFieldDescriptions.RemoteDevPluginStatistics() }
      )
    }

    /**
     * A getter building a new list on each call. It names all eight groups declared in States, so
     * reading it initializes each of them and registers their events. A group added to States but
     * left out of this list is never initialized through this getter.
     */
    val groups: List<EventLogGroup> get() = listOf(
      Common.group,
      OperatingSystem.group,
      Settings.group,
      Storage.group,
      UI.group,
      User.group,
      Plugins.group,
      RemoteDev.group
    )
  }
}
