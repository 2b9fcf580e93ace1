/*
 * Declares the usage-statistics schema as a tree of Kotlin objects: one collection of counter
 * groups and one collection of state groups. Each nested group object extends the inner FusGroup
 * class, so its EventLogGroup takes its type from the enclosing collection. That group is built
 * before any of the object's event properties call registerEvent on it. The groups getters return
 * every group of a collection, and by reading each group property they force the nested objects to
 * initialize and register their events. Callers log through the event properties exposed here.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.settings.Theme

/**
 * The object contains the feature usage statistics event groups, split into counters and states.
 */
object Fus {
    /**
     * The base abstraction to create collections of either Counters or States groups.
     *
     * @property type The type of the enclosed groups.
     */
    abstract class GroupCollection(val type: EventLogGroup.Type, ) {

        /**
         * The class represents a common parent for event metrics groups.
         * The type of the group is taken from the enclosing collection.
         *
         * @param id The group id
         * @param description The short description of the group.
         * @param version The version of the group to control backend-side compatibility.
         */
        abstract inner class FusGroup(
            id: String,
            description: String? = null,
            version: Int = 1,
            ) {
            /**
             * Built in the superclass constructor, so it already exists when a subclass property
             * initializer calls group.registerEvent. `type` is read from the outer collection
             * instance, which is Counters for objects nested there and States for objects nested
             * there. A group that passes no version gets 1, and a missing description is passed on
             * as null.
             */
            val group: EventLogGroup = EventLogGroup(id, version, type, description)
        }

        /**
         * The list of groups included in the collection.
         */
        abstract val groups: List<EventLogGroup>
    }

    /**
     * The collection includes groups of counter actions.
     */
    object Counters : GroupCollection(EventLogGroup.Type.COUNTER) {
        /**
         * A custom getter rather than a stored list, so every read builds a fresh list of fourteen
         * groups. Reading each X.group also triggers the first initialization of that nested
         * object, which runs all of its registerEvent calls. A group object declared in Counters
         * only becomes part of this list once it is named here.
         */
        override val groups: List<EventLogGroup>
            get() = listOf(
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
            )

        /**
         * The third constructor argument, 2 here, is the version that FusGroup hands unchanged to
         * EventLogGroup.
         */
        object Account : FusGroup("toolbox.account", "The metric tracks user actions with various accounts. \uD83D\uDCAC TBX-6765", 2) {
            // Both fields are enums whose values come from the constants of the FusEnums classes
            // passed by class reference, so callers pass constants rather than free text.
            val Login = group.registerEvent("login",
                EventFields.Enum("account", FusEnums.Account::class.java),
                EventFields.Enum("method", FusEnums.LoginMethod::class.java),
            )
        }

        /**
         * The group definition for extension-related counters.
         */
        object Extension : FusGroup(
            "toolbox.extension",
            "The metric tracks the extension functionality usages. \uD83D\uDCAC TBX-4096",
            5,
        ) {
            /**
             * Takes a lambda that builds the field set instead of listing EventFields inline. Most
             * events in this file use the same pattern.
             */
            val Navigate = group.registerEvent("navigate", { FusFieldDescriptions.Extension() })

            /**
             * Shares the extension group with Navigate but builds its fields from the separate
             * ExtensionProject description.
             */
            val Project = group.registerEvent("project", { FusFieldDescriptions.ExtensionProject() })
        }

        /**
         * Mixes public and private events. A private event property is still initialized, and so
         * passed to registerEvent, whenever this object initializes, but only code inside the
         * object can refer to it.
         */
        object Performance : FusGroup(
            "toolbox.performance",
            "The metric tracks basic Toolbox App Activities. \uD83D\uDCAC TBX-4096.",
            4,
        ) {
            private val Cpu = group.registerEvent("cpu", { FusFieldDescriptions.CpuPerformance() })

            /**
             * Registered with only an event id, with no fields and no description.
             */
            val Heartbeat = group.registerEvent("heartbeat")

            private val Memory = group.registerEvent("memory", { FusFieldDescriptions.MemoryPerformance() })

            /**
             * The field takes a FusEnums.Uptime constant rather than a number, so an uptime has to
             * be expressed as one of that enum's values.
             */
            private val Uptime = group.registerEvent("uptime",
                EventFields.Enum("uptime", FusEnums.Uptime::class.java),
            )

            /**
             * The id ends in a deprecated suffix although the property is named WindowActivated.
             * The id string, not the property name, identifies the event inside the group.
             */
            val WindowActivated = group.registerEvent("window.activated.deprecated",
                description = "Event is triggered when com.jetbrains.toolbox.WindowManager.showWindow is called. Such calls are deprecated and we should get rid of them",
            )

            /**
             * Like WindowActivated, this event carries only a description and no fields, and its
             * id has no deprecated suffix.
             */
            val WindowDeactivated = group.registerEvent("window.deactivated",
                description = "Event is triggered when com.jetbrains.toolbox.WindowManager.hideWindow is called. Such calls are deprecated and we should get rid of them",
            )

            /**
             * The third window lifecycle event in this group, again registered without fields.
             */
            val WindowDisposed = group.registerEvent("window.disposed",
                description = "Event is triggered when com.jetbrains.toolbox.WindowManager.disposeWindow is called. Such calls are deprecated and we should get rid of them",
            )

            /**
             * Private like Cpu and Memory, so its StepDuration field set can only be reached by
             * code inside Performance.
             */
            private val StepDuration = group.registerEvent("step.duration",
                { FusFieldDescriptions.StepDuration() },
            )
        }

        /**
         * Metrics for Skia integration layers,
         * reported at different initialization stages of the Skia-based renderer.
         */
        object Skia : FusGroup(
            "toolbox.skia",
            "Skia layer analytics. \uD83D\uDCAC TBX-8303",
            2,
        ) {
            /**
             * All six events in this group reuse the SkiaAnalytics field set. They differ only by
             * id, which names the renderer or device stage being reported.
             */
            private val RendererInit = group.registerEvent("renderer.init",
                { FusFieldDescriptions.SkiaAnalytics() },
            )

            private val RendererDeviceChosen = group.registerEvent("renderer.device.chosen",
                { FusFieldDescriptions.SkiaAnalytics() },
            )

            private val DeviceInit = group.registerEvent("device.init",
                { FusFieldDescriptions.SkiaAnalytics() },
            )

            private val DeviceContextInit = group.registerEvent("device.context.init",
                { FusFieldDescriptions.SkiaAnalytics() },
            )

            /**
             * Paired with the after-first-frame event below. Both carry identical fields, so the
             * two moments are told apart only by their ids.
             */
            private val DeviceBeforeFirstFrameRender = group.registerEvent("device.before.first.frame.render",
                { FusFieldDescriptions.SkiaAnalytics() },
            )

            private val DeviceAfterFirstFrameRender = group.registerEvent("device.after.first.frame.render",
                { FusFieldDescriptions.SkiaAnalytics() },
            )
        }

        /**
         * The counter UI group, at version 21. Its id differs from that of States.UI, so both
         * objects can be named UI while living in separate collections.
         */
        object UI : FusGroup(
            "toolbox.ui",
            "The metric track user actions in UI. \uD83D\uDCAC TBX-4988, TBX-5360",
            21,
        ) {

            /**
             * The three sidebar events carry no fields. The kind of interaction (toggle button,
             * double-click or drag) is encoded in the event id alone.
             */
            val MainSidebarToggleButtonClick =
                group.registerEvent("main.sidebar.toggle.button.click",
                    description = "The event is logged when user clicks on the toggle button to " +
                            "expand/collapse the main sidebar (compact <-> full). \uD83D\uDCAC TBX-15376",
                )

            val MainSidebarDoubleClick =
                group.registerEvent("main.sidebar.double.click",
                    description = "The event is logged when user double-clicks the main sidebar's drag " +
                            "handle, which leads to expanding/collapsing it (compact <-> full). \uD83D\uDCAC TBX-15376")

            val MainSidebarDrag =
                group.registerEvent("main.sidebar.drag",
                    description = "The event is logged when user drags the main sidebar's drag handle, " +
                            "which makes it enter one of three predefined states: hidden, compact (icons only), " +
                            "and full (icons with text). \uD83D\uDCAC TBX-15376")

            /**
             * One event id covers menu items and other menu actions, and the MainMenu factory
             * supplies the fields that distinguish them.
             */
            val MainMenu =
                group.registerEvent("main.menu",
                    { FusFieldDescriptions.MainMenu() },
                    description = "This event is logged when the user clicks on the items in the main " +
                            "menu or initiates other available actions: login, troubleshoot, etc. \uD83D\uDCAC TBX-15359")

            /**
             * The three available-subscription events share the UISubscriptionAction field set.
             * They differ only by id: opening the overview, following its main link, and following
             * a tool entry.
             */
            val AvailableSubscriptions =
                group.registerEvent("available.subscriptions",
                    { FusFieldDescriptions.UISubscriptionAction() },
                    description = "The event is logged when a user opens the overview screen of an available " +
                            "subscription. \uD83D\uDCAC TBX-14972")

            val AvailableSubscriptionsOpenLink =
                group.registerEvent("available.subscriptions.link",
                    { FusFieldDescriptions.UISubscriptionAction() },
                    description = "The event is logged when a user clicks the `Get %subscription_name%` " +
                            "CTA on the overview screen of an available subscription. \uD83D\uDCAC TBX-14972")

            val AvailableSubscriptionsOpenToolLink =
                group.registerEvent("available.subscriptions.tool.link",
                    { FusFieldDescriptions.UISubscriptionAction() },
                    description = "The event is logged when a user clicks a tool entry on the overview " +
                            "screen of an available " +
                            "subscription. \uD83D\uDCAC TBX-14972")

            /**
             * AvailableTools, InstalledTools, ToolOpenWebsite, WhatsNew and FreeNonCommercialUse
             * all reuse UIToolAction, so a change to that field set affects each of them at once.
             */
            val AvailableTools = group.registerEvent("available.tools",
                { FusFieldDescriptions.UIToolAction() },
            )

            val InstalledTools = group.registerEvent("installed.tools",
                { FusFieldDescriptions.UIToolAction() },
            )

            /**
             * Popup interactions use their own UIPopupEvent field set instead of UIToolAction.
             */
            val InstalledToolsPopup = group.registerEvent("installed.tools.popup",
                { FusFieldDescriptions.UIPopupEvent() },
            )

            /**
             * Declares its fields inline: two FusEnums enums plus a windowId string whose listed
             * values come from allowedWindowIds. The same list is used by Freeze, the window
             * management events and the available-subscriptions state event.
             */
            val JetBrainsAccount = group.registerEvent("jetbrains.account",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                EventFields.String("windowId", allowedWindowIds),
                description = "The event is logged when user performs some account related actions",
            )

            val LeftoverIDEDirectories = group.registerEvent("leftover.ide.dirs",
                { FusFieldDescriptions.UILeftoverDirectories() },
            )

            val FrontendToolsCleanup = group.registerEvent("frontend.cleanup",
                { FusFieldDescriptions.UIFrontendToolsCleanup() },
            )

            /**
             * Adds a third enum, the notification type, to the action and generator pair that
             * several inline UI events share.
             */
            val Notifications = group.registerEvent("notifications",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                EventFields.Enum("type", FusEnums.NotificationType::class.java),
            )

            /**
             * Projects, Recents and Tools all use UITabAction, with one event id per tab rather
             * than a tab field.
             */
            val Projects = group.registerEvent("projects",
                { FusFieldDescriptions.UITabAction() },
            )

            val Recents = group.registerEvent("recents",
                { FusFieldDescriptions.UITabAction() },
            )

            /**
             * Shares UISettings with ToolSettings below; only the event id separates the two.
             */
            val SelfSettings = group.registerEvent("self.settings",
                { FusFieldDescriptions.UISettings() },
            )

            val Onboarding = group.registerEvent("onboarding",
                { FusFieldDescriptions.UIOnboarding() },
            )

            /**
             * SelfTabs, ThirdPartySoftware and VMOptions each declare exactly the action and
             * generator enums and nothing else.
             */
            val SelfTabs = group.registerEvent("self.tabs",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )

            val ThirdPartySoftware = group.registerEvent("third.party.software",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )

            val ToolOpenWebsite = group.registerEvent("tools.open.website",
                { FusFieldDescriptions.UIToolAction() },
            )

            val ToolSettings = group.registerEvent("tools.settings",
                { FusFieldDescriptions.UISettings() },
            )

            val Tools = group.registerEvent("tools",
                { FusFieldDescriptions.UITabAction() },
            )

            val VMOptions = group.registerEvent("tools.vmoptions",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )

            val WhatsNew = group.registerEvent("whats.new",
                { FusFieldDescriptions.UIToolAction() },
            )

            /**
             * Duration is an Int holding milliseconds, while screen is declared with a fixed list
             * of names. A newly added screen is only covered once its name is appended to this
             * list, and windowId uses the shared allowedWindowIds list.
             */
            val Freeze = group.registerEvent("freeze",
                EventFields.Int("duration", "Frame duration in milliseconds"),
                EventFields.String("screen", listOf("Main", "Settings", "TestWhatsNew", "InstalledToolMeta", "NewAvailableTool",
                    "NewToolVersions", "ThirdParty", "KitchenSink", "EndUserAgreement", "LicenseAgreement",
                    "ProposeInstall", "ProposeEnterpriseConfig", "WhatsNewInAvailableTool",
                    "WhatsNewInInstalledTool", "WhatsNewInApp", "WhatsNewInCurrentApp", "LeftoverIDEDirectories", "FrontendToolCleanup", "Onboarding"
                    , "GatewayPlugins", "GatewayProvider", "GatewayEnvironment", "GatewayUiPage")),
                EventFields.String("windowId", allowedWindowIds),
                description = "The event is logged when UI is freezed for a period of time",
            )

            /**
             * Reuses UIToolAction. Its id contains the camel-cased segment freeNonCommercialUse,
             * unlike the dotted lower-case ids around it.
             */
            val FreeNonCommercialUse = group.registerEvent("tools.freeNonCommercialUse",
                { FusFieldDescriptions.UIToolAction() },
            )
        }

        /**
         * Each enterprise configuration stage gets its own event and its own FusFieldDescriptions
         * factory, so the fields of one stage can change without touching the others.
         */
        object Enterprise :
            FusGroup("toolbox.enterprise.configuration.performance", "The metric tracks performance of various configurators related to enterprise to benchmark their efficiency", 3) {
            val ToolConfigurator = group.registerEvent("tool.configurator",
                { FusFieldDescriptions.EnterpriseToolConfigurator() })

            val Refresh = group.registerEvent("refresh",
                { FusFieldDescriptions.EnterpriseRefresh() })

            val ToolReconfigurator = group.registerEvent("tool.reconfigurator",
                { FusFieldDescriptions.EnterpriseToolReconfigurator() })

            val ToolOptions = group.registerEvent("tool.options",
                { FusFieldDescriptions.EnterpriseToolOptions() })

            val VmOptions = group.registerEvent("vm.options",
                { FusFieldDescriptions.EnterpriseVmOptions() })

            val DisabledPlugins = group.registerEvent("disabled.plugins",
                { FusFieldDescriptions.EnterpriseDisabledPlugins() })

            val PluginsDownload = group.registerEvent("plugins.download",
                { FusFieldDescriptions.EnterprisePluginsDownload() })

            /**
             * The description is passed positionally, right after the factory, instead of as a
             * named argument. The HEAD and GET request events below do the same.
             */
            val PluginDownloadResult = group.registerEvent("plugin.download.result",
                { FusFieldDescriptions.EnterpriseDownloadResult() }, "Result of plugin download request")

            val PluginHeadRequest = group.registerEvent("plugin.head.request",
                { FusFieldDescriptions.EnterprisePluginHeadRequest() }, "HTTP HEAD request metrics for plugin downloads")

            val PluginGetRequest = group.registerEvent("plugin.get.request",
                { FusFieldDescriptions.EnterprisePluginGetRequest() }, "HTTP GET request metrics for plugin downloads")

            /**
             * The three configuration-step events cover disabled plugins, required plugins and VM
             * options, each with a dedicated step field set that is separate from the plain
             * DisabledPlugins and VmOptions events above.
             */
            val DisabledPluginsConfigurationStep = group.registerEvent("disabled.plugins.configuration.step",
                { FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep() })

            val RequiredPluginsConfigurationStep = group.registerEvent("required.plugins.configuration.step",
                { FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep() })

            val VmOptionsConfigurationStep = group.registerEvent("vm.options.configuration.step",
                { FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep() })
        }

        /**
         * Remote development counters. IdeConnectionRequested, IdeDisconnected, RemoteToolClick
         * and ExistingClientActivation all share RemoteDevEnvironmentAndToolEvent.
         */
        object RemoteDev :
            FusGroup("toolbox.remdev", "The metric tracks various actions with remote development. \uD83D\uDCAC TBX-12837", 4) {
            /**
             * Success, failure and disconnection of an environment connection use three distinct
             * field sets.
             */
            val EnvironmentConnected = group.registerEvent("environment.connected",
                { FusFieldDescriptions.RemoteDevEnvironmentConnectionSuccessEvent() })

            /**
             * The id uses camel case in connectionFailed. Because the id string identifies the
             * event, renaming the property alone leaves what is reported unchanged.
             */
            val EnvironmentConnectionFailed = group.registerEvent("environment.connectionFailed",
                { FusFieldDescriptions.RemoteDevEnvironmentConnectionIssueEvent() })

            val EnvironmentDisconnected = group.registerEvent("environment.disconnected",
                { FusFieldDescriptions.RemoteDevEnvironmentDisconnectionEvent() })

            val IdeConnectionRequested = group.registerEvent("ide.connection.requested",
                { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })

            val IdeDisconnected = group.registerEvent("ide.disconnected",
                { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })

            /**
             * Accepted and declined suggestions share RemoteDevEnvironmentHintEvent and differ
             * only by id.
             */
            val SuggestedEnvironmentAccepted = group.registerEvent("environment.suggestion.accepted",
                { FusFieldDescriptions.RemoteDevEnvironmentHintEvent() })

            val SuggestedEnvironmentDeclined = group.registerEvent("environment.suggestion.declined",
                { FusFieldDescriptions.RemoteDevEnvironmentHintEvent() })

            val RemoteToolClick = group.registerEvent("remote.tool.click",
                { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })

            /**
             * Project clicks have their own field set, unlike tool clicks, which use the shared
             * environment-and-tool set.
             */
            val RemoteProjectClick = group.registerEvent("remote.project.click",
                { FusFieldDescriptions.RemoteDevProjectClickEvent() })

            val ExistingClientActivation = group.registerEvent("existing.client.activation",
                { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })
        }

        /**
         * Passes no version, so this group uses the default version 1 from FusGroup.
         */
        object Educational :
            FusGroup("toolbox.educational", "The metric tracks stages of opening JetBrains Academy courses via Toolbox App") {
            /**
             * The three events follow the handling of a course-open request: receiving it, the
             * tool chosen, and asking that tool to show its dialog. Each stage has its own field
             * set.
             */
            val OpenCourseRequest = group.registerEvent("open.course.request",
                { FusFieldDescriptions.EducationalAction() },
                description = "Toolbox App started to process event to open JetBrains Academy course")

            val ToolInstallation =
                group.registerEvent("tool.installation",
                    { FusFieldDescriptions.EducationalToolInstallationAction() },
                    description = "Tool used for course opening")

            val OpenCourseDialog =
                group.registerEvent("open.course.dialog",
                    { FusFieldDescriptions.EducationalOpenCourseAction() },
                    description = "Toolbox App invoked command to show Open Course dialog in the tool")
        }

        /**
         * Install and uninstall share PluginEvent. The snapshot of installed plugins is a separate
         * state event in States.Plugins.
         */
        object Plugins :
            FusGroup("toolbox.plugins", "The metric tracks plugin usages. \uD83D\uDCAC TBX-12837", 3) {
            val PluginInstalled = group.registerEvent("plugin.installed",
                { FusFieldDescriptions.PluginEvent() })

            val PluginUninstalled = group.registerEvent("plugin.uninstalled",
                { FusFieldDescriptions.PluginEvent() })
        }

        /**
         * Install, launch, uninstall and update each have a dedicated field set. Rollback and
         * SkipUpdate share the plain from/to set.
         */
        object ToolAction : FusGroup(
            "toolbox.tool.action",
            "The metrics reports all user downloads and uninstalls. \uD83D\uDCAC TBX-4096",
            9) {
            /**
             * Uses ToolActionWithProgressFromTo, which differs from the ToolActionFromTo set used
             * by Rollback and SkipUpdate below.
             */
            val Downgrade = group.registerEvent("downgrade",
                { FusFieldDescriptions.ToolActionWithProgressFromTo() },
            )

            val Install = group.registerEvent("install",
                { FusFieldDescriptions.ToolActionInstall() },
            )

            val Launch = group.registerEvent("launch",
                { FusFieldDescriptions.ToolActionLaunch() },
            )

            private val Reinstall = group.registerEvent("reinstall",
                { FusFieldDescriptions.ToolActionReinstall() },
            )

            private val Rollback = group.registerEvent("rollback",
                { FusFieldDescriptions.ToolActionFromTo() },
            )

            private val SkipUpdate = group.registerEvent("skip.update",
                { FusFieldDescriptions.ToolActionFromTo() },
            )

            val Uninstall = group.registerEvent("uninstall",
                { FusFieldDescriptions.ToolActionUninstall() },
            )

            val Update = group.registerEvent("update",
                { FusFieldDescriptions.ToolActionUpdate() },
            )
        }

        /**
         * Passes no version, so version 1 is used.
         */
        object IdeIntegration : FusGroup(
            "toolbox.ide.integration",
            "The metric track user actions with IDE integration. \uD83D\uDCAC TBX-6252"
        ) {
            val Notification = group.registerEvent("notification",
                { FusFieldDescriptions.Notification() },
            )

            /**
             * Fields are declared inline. size is a Long so totals above the Int maximum of
             * 2147483647 still fit, while count stays an Int.
             */
            val DeleteLeftoverDirectories = group.registerEvent("delete.leftover.directories",
                EventFields.Long("size"),
                EventFields.Int("count"))
        }

        /**
         * Daemon lifecycle counters, each registered with its own FusFieldDescriptions factory and
         * a named description.
         */
        object Daemon :
            FusGroup("toolbox.daemon.lifecycle", "The metric tracks Toolbox daemon lifecycle events: start, stop, heartbeats, and connection state. \uD83D\uDCAC TBX-7729", 4) {
            /**
             * Launch attempt, successful start, unresponsiveness after launch, not-connected
             * milestones, heartbeats and stop each map to one event.
             */
            val Started = group.registerEvent(
                "jetbrainsd.start.success",
                { FusFieldDescriptions.DaemonStarted() },
                description = "Daemon successfully started"
            )

            val NotConnected = group.registerEvent(
                "jetbrainsd.not.connected",
                { FusFieldDescriptions.DaemonNotConnected() },
                description = "Client is still not connected at a connection-cycle milestone"
            )

            val Stopped = group.registerEvent(
                "jetbrainsd.stop",
                { FusFieldDescriptions.DaemonStopped() },
                description = "Daemon stopped"
            )

            /**
             * Separate from Performance.Heartbeat: that event has no fields and sits in another
             * group, while this one carries the DaemonHeartbeat field set.
             */
            val Heartbeat = group.registerEvent(
                "jetbrainsd.heartbeat",
                { FusFieldDescriptions.DaemonHeartbeat() },
                description = "Periodic heartbeat with daemon metrics"
            )

            val LaunchAttempt = group.registerEvent(
                "jetbrainsd.start.attempt",
                { FusFieldDescriptions.DaemonLaunchAttempt() },
                description = "Daemon launch attempt"
            )

            val Unresponsive = group.registerEvent(
                "jetbrainsd.unresponsive.after.start",
                { FusFieldDescriptions.DaemonUnresponsive() },
                description = "Daemon unresponsive after launch"
            )
        }

        /**
         * Window events are keyed by a windowId drawn from allowedWindowIds. QuickAccessStartChat
         * carries no fields at all.
         */
        object WindowManagement :
            FusGroup("toolbox.windowManagement", "The metric tracks events related to Window Management. \uD83D\uDCAC TBX-4039", 4) {

            val WindowShownEvent = group.registerEvent(
                "window.shown",
                EventFields.String("windowId", allowedWindowIds),
                description = "Reports that window is shown. Only specific windows are reported."
            )

            val WindowClosedEvent = group.registerEvent(
                "window.closed",
                EventFields.String("windowId", allowedWindowIds),
                description = "Reports that window is closed. Only specific windows are reported."
            )

            val OpenInMainWindowAction = group.registerEvent(
                "open.in.main.window.action",
                EventFields.String("windowId", allowedWindowIds),
                description = "Action 'Open in Main Window' is triggered."
            )

            val QuickAccessStartChat = group.registerEvent(
                "quick.access.start.chat",
                description = "User pressed 'send' button in the Quick Access popup."
            )

            /**
             * The tray action is limited to the constants of FusEnums.TrayIconActions.
             */
            val TrayIconAction = group.registerEvent(
                "tray.action.triggered",
                EventFields.Enum("action", FusEnums.TrayIconActions::class.java),
                description = "User clicked on tray widget icon."
            )

            /**
             * The shortcut string is checked by an inline case-insensitive pattern. It needs one
             * or more modifier-plus pairs and then exactly one key, which may be a single word
             * character, F followed by one or two digits, a listed punctuation mark, or a named
             * key. For example, Ctrl+Shift+F12 and cmd+k match, while F12 alone fails because no
             * modifier precedes it. The escaped dollar in the Kotlin string becomes the end
             * anchor.
             */
            val GlobalShortcut = group.registerEvent(
                "global.shortcut.triggered",
                EventFields.Enum("action", FusEnums.GlobalShortcutActions::class.java),
                EventFields.StringValidatedByInlineRegexp("shortcut",
                    "(?i)^((ctrl|alt|shift|command|meta|cmd|win|option)\\+)+(\\w|F\\d{1,2}|[,.\\-/;'\\[\\]=`\\\\]|esc|tab|space|insert|delete|home|end|pageup|pagedown|backspace|enter|escape)\$"),
                description = "Global shortcut is triggered."
            )

        }

        /**
         * Records which handler class dealt with a URL, or that handling failed or found no
         * handler, using a fixed list of fully qualified class names.
         */
        object UrlHandling :
            FusGroup("toolbox.url.handling", "The metric tracks url handlers that handled a particular jetbrains:// url or if toolbox failed to handle a url. \uD83D\uDCAC TBX-16006", 3) {
            /**
             * The allowed values for the handler_class_fqdn field of both UrlHandled and
             * UrlFailed. A handler class only has a listed value once its fully qualified name is
             * appended here.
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
                "com.jetbrains.toolbox.gateway.GatewayEnableProtocolHandler",
                "com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler.Impl",
                "com.jetbrains.toolbox.jbclient.JBClientProtocolHandler",
                "com.jetbrains.toolbox.tools.ToolManagerProtocolHandler",
                "com.jetbrains.toolbox.educational.EducationalProtocolHandler",
            )
            /**
             * Handled and failed URLs share the same field name and the same knownFQDNs list, so
             * the same class name can appear in either event.
             */
            val UrlHandled = group.registerEvent(
                "url.handled",
                EventFields.String("handler_class_fqdn", knownFQDNs),
            )
            val UrlFailed = group.registerEvent(
                "url.failed",
                EventFields.String("handler_class_fqdn", knownFQDNs),
            )
            /**
             * When no handler exists there is no class to report, so this event carries no fields.
             */
            val UrlNoHandler = group.registerEvent("url.no.handler")
        }
    }

    /**
     * The collection includes groups tracking states.
     */
    object States : GroupCollection(EventLogGroup.Type.STATE) {
        /**
         * Same getter pattern as Counters.groups: eight state groups, rebuilt on every read, and
         * reading each one initializes its object and registers its events.
         */
        override val groups: List<EventLogGroup>
            get() = listOf(
                Common.group,
                OperatingSystem.group,
                Settings.group,
                Storage.group,
                UI.group,
                User.group,
                Plugins.group,
                RemoteDev.group,
            )

        /**
         * Version 8. Tool inventory uses the Tool field set, while local and remote project counts
         * use LocalProjects and Projects respectively.
         */
        object Common :
            FusGroup("toolbox.common.states", "The metric reports which IDE users have installed on machine and how many projects they use. \uD83D\uDCAC TBX-4096.", 8) {
            val InstalledTools = group.registerEvent("tools.installed",
                { FusFieldDescriptions.Tool() },
            )
            val LocalProjectCount = group.registerEvent("projects.amount",
                { FusFieldDescriptions.LocalProjects() },
            )
            val RemoteProjectCount = group.registerEvent("remote.projects.amount",
                { FusFieldDescriptions.Projects() },
            )
            // Two Int counters declared inline on a private property.
            private val Services = group.registerEvent("services",
                EventFields.Int("datalore"),
                EventFields.Int("space"))
            // Reports the number of installed tools and the number of manually installed ones as
            // two Int fields.
            val ToolCount = group.registerEvent("tools.amount",
                EventFields.Int("installed"),
                EventFields.Int("manually_installed"),
            )
        }

        object OperatingSystem :
            FusGroup("toolbox.os", "The metric reports the operational system name and version. \uD83D\uDCAC TBX-4096.", 4) {
            /**
             * Name is declared with three fixed strings, so any other platform name has no listed
             * value.
             */
            val Name = group.registerEvent("name",
                EventFields.String("name", listOf("Linux", "Mac OS X", "Windows")))

            /**
             * os is checked against the inline pattern held in operatingSystemFlavourRegex.
             * os_version instead refers to a regexp by the name version rather than carrying a
             * pattern inline.
             */
            val Version = group.registerEvent("version",
                EventFields.StringValidatedByInlineRegexp("os", operatingSystemFlavourRegex),
                EventFields.StringValidatedByRegexp("os_version", "version")
            )

            /**
             * Only x64 and arm64 are listed as architecture values.
             */
            val Architecture = group.registerEvent("architecture",
                EventFields.String("architecture", listOf("x64", "arm64")))

            /**
             * Uses the reified Enum overload, which takes the enum type as a type argument instead
             * of a class reference.
             */
            val Keychain = group.registerEvent("keychain",
                EventFields.Enum<FusEnums.KeychainBackend>("backend"))
        }

        object User : FusGroup("toolbox.user.states", "The metric tracks various states of users, e.g., if user is authenticated or not, etc. \uD83D\uDCAC TBX-4353", 4) {
            /**
             * Three Boolean flags, one per account kind. Only tbe carries an explanatory
             * description.
             */
            val Authenticated = group.registerEvent("user.authenticated",
                EventFields.Boolean("jba"),
                EventFields.Boolean("space"),
                EventFields.Boolean("tbe", "true if the user's account is managed by their respective company, is a so called `enterprise` user"),
            )

            /**
             * Two Boolean flags, each with a description of the subscription it reflects.
             */
            val Subscriptions = group.registerEvent("user.subscriptions",
                EventFields.Boolean("app", "true if user has the APP subscription in JetBrains Account"),
                EventFields.Boolean("dul", "true if user has the DUL subscription in JetBrains Account"),
            )

            /**
             * The only event in this file whose field factory is LicenseEventField rather than a
             * FusFieldDescriptions member.
             */
            val Licenses = group.registerEvent("user.licenses",
                { LicenseEventField() },
                description = "The metric tracks active licenses a user has. \uD83D\uDCAC TBX-15853")

            /**
             * Uses the UserIdentityMetrics field set, with a description built by string
             * concatenation like the other multi-line descriptions.
             */
            val IdentityMetrics = group.registerEvent("user.identity.metrics",
                { FusFieldDescriptions.UserIdentityMetrics() },
                description = "The metric tracks various aspects of the user's identity: the length of user's name " +
                        "and email for both JetBrains and Enterprise accounts, etc. \uD83D\uDCAC TBX-16751")
        }

        /**
         * Version 7. Its id keeps it apart from the counter group Counters.UI even though both
         * objects share the name UI.
         */
        object UI : FusGroup(
            "toolbox.ui.states",
            "The metric tracks various states of the UI, e.g., currently selected tab on the main page, etc. \uD83D\uDCAC TBX-5621",
            7,
        ) {
            /**
             * The selected tab is sent as a constant of the Tab enum imported from the settings
             * package.
             */
            val Tabs = group.registerEvent("widget.tabs.selected",
                EventFields.Enum("value", Tab::class.java),
                description = "The event tracks the currently selected tab in the widget.")

            /**
             * Combines whether the section is expanded with the windowId it belongs to. The
             * windowId uses the shared allowedWindowIds list.
             */
            val AvailableSubscriptions = group.registerEvent("available.subscriptions",
                EventFields.Boolean("section_expanded"),
                EventFields.String("windowId", allowedWindowIds),
                description = "The event tracks the state of the available subscriptions section. It is tracked only if visible, which is when the user is not logged in with their enterprise account and doesn't have an active APP subscription. \uD83D\uDCAC TBX-14972")

            /**
             * Sidebar state uses UISidebarAction, the state counterpart of the three sidebar
             * counters in Counters.UI.
             */
            val MainSidebarState = group.registerEvent("main.sidebar.state",
                { FusFieldDescriptions.UISidebarAction() },
                description = "The event tracks the main sidebar state (hidden, compact, full) in the app. " +
                        "\uD83D\uDCAC TBX-15376")

            /**
             * Window size is reported through the UIMainWindowState field set.
             */
            val MainWindowState = group.registerEvent("main.window.state",
                { FusFieldDescriptions.UIMainWindowState() },
                description = "The event tracks the main window size via width/height ranges. \uD83D\uDCAC TBX-15980")
        }

        /**
         * The version is derived, not fixed: the entry counts of UILanguage, ProxyType, Theme,
         * FusEnums.ToolboxSettingsField and FusEnums.State are summed and 22 is subtracted. Adding
         * one constant to any of these enums raises the version by one, and removing one lowers
         * it. For example, if the counts total 30, the version is 8.
         */
        object Settings : FusGroup(
            "toolbox.settings",
            "The metric tracks state of settings fields. \uD83D\uDCAC TBX-4096, TBX-4359, TBX-4259",
            UILanguage.entries.size + ProxyType.entries.size + Theme.entries.size + FusEnums.ToolboxSettingsField.entries.size + FusEnums.State.entries.size - 22,
        ) {
            /**
             * Sends the UILanguage constant together with a Boolean for whether tools are
             * localized.
             */
            val Language = group.registerEvent("language",
                EventFields.Enum("value", UILanguage::class.java),
                EventFields.Boolean("localize_tools"),
            )

            val Region = group.registerEvent("region",
                EventFields.Enum("region", UIRegion::class.java),
            )

            /**
             * The transform sends the constant's name in lower case, so a constant named Http
             * would be reported as http.
             */
            val Proxy = group.registerEvent("proxy",
                EventFields.Enum("value", ProxyType::class.java, transform = { it.name.lowercase() }),
            )

            /**
             * The first field maps Theme.System to Auto and sends any other constant through
             * toString(). resolved_value uses no transform, so the two fields can differ for the
             * same setting.
             */
            val Theme = group.registerEvent("theme",
                EventFields.Enum("value", Theme::class.java, transform = { if (it == Theme.System) "Auto" else it.toString() }),
                EventFields.Enum("resolved_value", Theme::class.java),
            )

            /**
             * Pairs a settings field with its state. Both enums' entry counts also feed the group
             * version above.
             */
            val Toolbox = group.registerEvent("toolbox",
                EventFields.Enum("field", FusEnums.ToolboxSettingsField::class.java),
                EventFields.Enum("state", FusEnums.State::class.java),
            )

            /**
             * Tool-level settings use the ToolSettings field set rather than inline fields.
             */
            val Tools = group.registerEvent("tools",
                { FusFieldDescriptions.ToolSettings() },
            )
        }

        /**
         * Passes no version, so version 1 is used.
         */
        object Storage :
            FusGroup("toolbox.storage.states", "The metric reports how much storage space do various tools take. \uD83D\uDCAC TBX-706.") {
            /**
             * size is a Long, plus Int counts of tools and versions. This is the state-side
             * counterpart of the IdeIntegration deletion counter.
             */
            val LeftoverIDEDirectories = group.registerEvent("leftover.ide.directories",
                EventFields.Long("size"),
                EventFields.Int("tools"),
                EventFields.Int("versions"))
        }

        object Plugins : FusGroup(
            "toolbox.plugins.states",
            "The metric tracks various states related to installed plugins. \uD83D\uDCAC TBX-12837",
            3,
        ) {
            /**
             * A snapshot of installed plugins, complementing the install and uninstall counters in
             * Counters.Plugins.
             */
            val InstalledPlugins = group.registerEvent("plugins.installed",
                { FusFieldDescriptions.InstalledPluginsList() },
            )
        }

        /**
         * Version 3. The remote development states are split into per-environment and per-plugin
         * statistics.
         */
        object RemoteDev : FusGroup("toolbox.remdev.states", "The metric tracks various states of remote development, e.g., enabled plugins, environment counts per plugin, etc. \uD83D\uDCAC TBX-12837", 3) {
            val EnvironmentStatistics = group.registerEvent("environment.statistics",
                { FusFieldDescriptions.RemoteDevEnvironmentStatistics() },
            )

            /**
             * Per-plugin statistics use RemoteDevPluginStatistics, separate from the environment
             * field set above.
             */
            val PluginStatistics = group.registerEvent("plugin.statistics",
                { FusFieldDescriptions.RemoteDevPluginStatistics() },
            )
        }
    }
}
