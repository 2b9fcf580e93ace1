/*
 * Declares the usage-statistics schema: every reported event, sorted into named event-log groups
 * that each have an id, a version and a type, together with the fields each event may carry. Each
 * nested object extends FusGroup. Its constructor builds an EventLogGroup typed by the enclosing
 * collection, and its property initializers then call registerEvent on that group, either with
 * inline EventFields or with a lambda yielding a FusFieldDescriptions field set. Counters holds
 * groups of the COUNTER type and States holds groups of the STATE type, and each collection
 * exposes a groups list gathering its groups. Allowed values are restricted through enums, fixed
 * string lists or regular expressions declared next to each field.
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
 * Fus is only a namespace; it keeps no state of its own, and what it contains is the two
 * collections below and the groups nested in them.
 */
object Fus {

    /**
     * Base for a collection of groups that all share one EventLogGroup.Type. FusGroup is an inner
     * class, so every group object declared inside a subclass such as Counters captures that
     * enclosing object as its outer instance and reads type from it. A group's type is therefore
     * decided by where it is nested, not by an argument: moving a group from Counters to States
     * turns it from COUNTER into STATE.
     */
    abstract class GroupCollection(val type: EventLogGroup.Type) {

        /** Defines a namespace for Toolbox events. */
        abstract inner class FusGroup(
            id: String,
            description: String? = null,
            version: Int = 1
        ) {
            /**
             * Built during FusGroup's own construction, which runs before any property initializer
             * of the subclass object, so the registerEvent calls in each group body always find
             * this field set. Kotlin objects are created on first access, so a group and its
             * events come into being when the group object is first touched, for example through a
             * groups getter. When a subclass omits them, version defaults to 1 and description to
             * null.
             */
            val group: EventLogGroup = EventLogGroup(
                id = id,
                version = version,
                type = type,
                description = description
            )
        }
    }

    /**
     * Groups whose events are counted; every group declared in this object receives the COUNTER
     * type through the inner-class link described on GroupCollection.
     */
    object Counters: GroupCollection(EventLogGroup.Type.COUNTER) {

        /**
         * Passes no version, so the group is built with the default version 1. The single login
         * event pairs two enum fields, which limits the account kind and the login method to the
         * constants of FusEnums.Account and FusEnums.LoginMethod.
         */
        object Account : GroupCollection.FusGroup(id = "toolbox.account", description = "The metric tracks user actions with various accounts. 💬 TBX-6765") {
            /** Logs account login event. */
            val login =
                group.registerEvent(
                    "login",
                    EventFields.Enum("account", FusEnums.Account::class.java),
                    EventFields.Enum("method", FusEnums.LoginMethod::class.java),
                )
        }

        /**
         * Version 5 is passed explicitly. Both events take their fields from a lambda returning a
         * FusFieldDescriptions set rather than from inline EventFields. navigate uses the
         * Extension set and project uses the ExtensionProject set, so changing either class
         * changes only the matching event.
         */
        object Extension : GroupCollection.FusGroup(
            id = "toolbox.extension",
            description = "The metric tracks the extension functionality usages. 💬 TBX-4096",
            version = 5,
        ) {
            /** Logs protocol handler extension navigation requests. */
            val navigate = group.registerEvent("navigate", { FusFieldDescriptions.Extension() })

            /** Logs protocol handler extension project events. */
            val project = group.registerEvent("project", { FusFieldDescriptions.ExtensionProject() })
        }

        /**
         * Keeps the default version 1. The notification event takes its fields from
         * FusFieldDescriptions.Notification, while deleteLeftoverDirectories declares them inline:
         * size as a Long, so totals beyond the Int range fit, and count as an Int.
         */
        object IdeIntegration : GroupCollection.FusGroup(
            id = "toolbox.ide.integration",
            description = "The metric track user actions with IDE integration. 💬 TBX-6252",
        ) {
            /** Logs IDE integration notification events. */
            val notification =
                group.registerEvent("notification", { FusFieldDescriptions.Notification() })

            /** Logs leftover directories deletion. */
            val deleteLeftoverDirectories =
                group.registerEvent(
                    "delete.leftover.directories",
                    EventFields.Long("size"),
                    EventFields.Int("count"),
                )
        }

        /**
         * Version 3. The heartbeat event and the three window events declare no fields, so each
         * carries only its id. The remaining events are private to this object, but their
         * registerEvent calls still run on the group when the object is initialized. The uptime
         * field is limited to the FusEnums.Uptime constants.
         */
        object Performance : GroupCollection.FusGroup(
            id = "toolbox.performance",
            description = "The metric tracks basic Toolbox App Activities. 💬 TBX-4096.",
            version = 3,
        ) {
            /** Logs Toolbox App responsiveness metrics. */
            private val Cpu= group.registerEvent("cpu", { FusFieldDescriptions.CpuPerformance() })

            /** Logs Toolbox App heartbeat event. */
            val heartbeat = group.registerEvent("heartbeat")

            /** Logs Toolbox App memory metrics. */
            private val Memory = group.registerEvent("memory", { FusFieldDescriptions.MemoryPerformance() })

            /** Logs information about current Toolbox App session duration. */
            private val Uptime = group.registerEvent(
                "uptime",
                EventFields.Enum("uptime", FusEnums.Uptime::class.java),
            )

            /** Logs events when toolbox window is activated. */
            val windowActivated = group.registerEvent("window.activated")

            /** Logs events when toolbox window is deactivated. */
            val windowDeactivated = group.registerEvent("window.deactivated")

            /** Logs events when toolbox window is disposed. */
            val windowDisposed = group.registerEvent("window.disposed")

            /** Logs handler duration. */
            private val StepDuration = group.registerEvent("step.duration", { FusFieldDescriptions.StepDuration() })
        }

        /** Logs Skia layer analytics. */
        object Skia : GroupCollection.FusGroup(
            id = "toolbox.skia",
            description = "Skia layer analytics. 💬 TBX-8303",
            version = 2,
        ) {
            /**
             * All six events of this group use the same FusFieldDescriptions.SkiaAnalytics field
             * set and differ only in their id; here the id is passed by name and the field lambda
             * positionally.
             */
            private val RendererInit =
                group.registerEvent(id = "renderer.init", { FusFieldDescriptions.SkiaAnalytics() })

            /**
             * Same field set as renderer.init under its own id; being private, it can be reached
             * only from inside this object, while its registerEvent call still runs when the
             * object is initialized.
             */
            private val RendererDeviceChosen =
                group.registerEvent(
                    id = "renderer.device.chosen",
                    { FusFieldDescriptions.SkiaAnalytics() },
                )

            /**
             * device.init shares the SkiaAnalytics fields; every event here is private, so nothing
             * outside the object can obtain these event handles.
             */
            private val DeviceInit =
                group.registerEvent(id = "device.init", { FusFieldDescriptions.SkiaAnalytics() })

            /**
             * device.context.init, again with the shared SkiaAnalytics field set; a change to that
             * class alters the fields of all six events of this group together.
             */
            private val DeviceContextInit =
                group.registerEvent(
                    id = "device.context.init",
                    { FusFieldDescriptions.SkiaAnalytics() },
                )

            /**
             * Reported under the id device.before.first.frame.render; it and the event below
             * differ only in before/after and carry identical fields.
             */
            private val DeviceBeforeFirstFrameRender =
                group.registerEvent(
                    id = "device.before.first.frame.render",
                    { FusFieldDescriptions.SkiaAnalytics() },
                )

            /**
             * The after-first-frame counterpart of the event above, with the same SkiaAnalytics
             * fields.
             */
            private val DeviceAfterFirstFrameRender =
                group.registerEvent(
                    id = "device.after.first.frame.render",
                    { FusFieldDescriptions.SkiaAnalytics() },
                )
        }

        /** Logs user downloads and uninstalls. */
        object ToolAction : GroupCollection.FusGroup(
            id = "toolbox.tool.action",
            description = "The metrics reports all user downloads and uninstalls. 💬 TBX-4096",
            version = 7,
        ) {
            /** Logs downgrades. */
            val downgrade = group.registerEvent("downgrade", { FusFieldDescriptions.ToolActionWithProgressFromTo() })

            /** Logs installations. */
            val install = group.registerEvent("install", { FusFieldDescriptions.ToolActionInstall() })

            /** Logs attempts to launch a tool. */
            val launch = group.registerEvent("launch", { FusFieldDescriptions.ToolActionLaunch() })

            /** Logs reinstalls. */
            private val Reinstall = group.registerEvent("reinstall", { FusFieldDescriptions.ToolActionReinstall() })

            /**
             * rollback and skip.update share FusFieldDescriptions.ToolActionFromTo, whereas
             * downgrade uses the separate ToolActionWithProgressFromTo set. A field added to
             * ToolActionFromTo therefore appears on both rollback and skip.update but not on
             * downgrade.
             */
            private val Rollback =
                group.registerEvent("rollback", { FusFieldDescriptions.ToolActionFromTo() })

            /** Logs skipped updates. */
            private val SkipUpdate =
                group.registerEvent("skip.update", { FusFieldDescriptions.ToolActionFromTo() })

            /** Logs uninstalls. */
            val uninstall = group.registerEvent("uninstall", { FusFieldDescriptions.ToolActionUninstall() })

            /** Logs updates. */
            val update = group.registerEvent("update", { FusFieldDescriptions.ToolActionUpdate() })
        }

        /**
         * Version 17, the highest among the Counters groups. Several field sets are reused:
         * UITabAction serves projects, recents, services and tools; UISettings serves
         * self.settings and tools.settings; UIServiceAction serves both services events.
         * jetbrains.account, self.tabs, third.party.software and tools.vmoptions all declare the
         * same action/generator enum pair, and notifications adds a type. The freeze event takes
         * an Int duration and a screen name that must be one of the 24 listed strings, so a new
         * screen has to be added to that list.
         */
        object UI : GroupCollection.FusGroup(
            id = "toolbox.ui",
            description = "The metric track user actions in UI. 💬 TBX-4988, TBX-5360",
            version = 17,
        ) {

            /**
             * No fields are declared; the string given second is the event's description, so the
             * event records only that the click happened.
             */
            val mainSidebarToggleButtonClick =
                group.registerEvent(
                    id = "main.sidebar.toggle.button.click",
                    "The event is logged when user clicks on the toggle button to expand/collapse the main sidebar (compact <-> full). 💬 TBX-15376",
                )

            /**
             * Like the toggle click above, this is a field-less event with a positional
             * description; it is the double-click path to the same compact/full switch.
             */
            val mainSidebarDoubleClick =
                group.registerEvent(
                    id = "main.sidebar.double.click",
                    "The event is logged when user double-clicks the main sidebar's drag handle, which leads to expanding/collapsing it (compact <-> full). 💬 TBX-15376",
                )

            /**
             * Also field-less, so the state the drag ends in is not part of this event; the
             * sidebar state is described by the separate mainSidebarState event in States.UI.
             */
            val mainSidebarDrag =
                group.registerEvent(
                    id = "main.sidebar.drag",
                    "The event is logged when user drags the main sidebar's drag handle, which makes it enter one of three predefined states: hidden, compact (icons only), and full (icons with text). 💬 TBX-15376",
                )

            /**
             * Unlike the sidebar events, this one passes fields through a lambda and therefore
             * names its description with eventDescription. The three availableSubscriptions events
             * below follow the same pattern and all share the UISubscriptionAction field set.
             */
            val mainMenu =
                group.registerEvent(
                    id = "main.menu",
                    { FusFieldDescriptions.MainMenu() },
                    eventDescription = "This event is logged when the user clicks on the items in the main menu or initiates other available actions: login, troubleshoot, etc. 💬 TBX-15359",
                )

            /** Logs subscription-offer actions. */
            val availableSubscriptions =
                group.registerEvent(
                    id = "available.subscriptions",
                    { FusFieldDescriptions.UISubscriptionAction() },
                    eventDescription = "The event is logged when a user opens the overview screen of an available subscription. 💬 TBX-14972",
                )

            /** Logs subscription-offer open page navigation action. */
            val availableSubscriptionsOpenLink =
                group.registerEvent(
                    id = "available.subscriptions.link",
                    { FusFieldDescriptions.UISubscriptionAction() },
                    eventDescription = "The event is logged when a user clicks the `Get %subscription_name%` CTA on the overview screen of an available subscription. 💬 TBX-14972",
                )

            /** Logs subscription-offer open tool page navigation action. */
            val availableSubscriptionsOpenToolLink =
                group.registerEvent(
                    id = "available.subscriptions.tool.link",
                    { FusFieldDescriptions.UISubscriptionAction() },
                    eventDescription = "The event is logged when a user clicks a tool entry on the overview screen of an available subscription. 💬 TBX-14972",
                )

            /** Logs Available Tools actions. */
            val availableTools =
                group.registerEvent("available.tools", { FusFieldDescriptions.UIToolAction() })

            /** Logs Installed Tools actions. */
            val installedTools =
                group.registerEvent("installed.tools", { FusFieldDescriptions.UIToolAction() })

            /** Logs popup actions. */
            val installedToolsPopup =
                group.registerEvent("installed.tools.popup", { FusFieldDescriptions.UIPopupEvent() })

            /** Logs JetBrains Account actions. */
            val jetBrainsAccount =
                group.registerEvent(
                    "jetbrains.account",
                    EventFields.Enum("action", FusEnums.UIAction::class.java),
                    EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                )

            /** Logs leftover IDE directories events. */
            val leftoverIDEDirectories =
                group.registerEvent(
                    "leftover.ide.dirs",
                    { FusFieldDescriptions.UILeftoverDirectories() },
                )

            /** Logs frontend cleanup events. */
            val frontendToolsCleanup =
                group.registerEvent("frontend.cleanup", { FusFieldDescriptions.UIFrontendToolsCleanup() })

            /** Logs notification panel actions. */
            val notifications =
                group.registerEvent(
                    "notifications",
                    EventFields.Enum("action", FusEnums.UIAction::class.java),
                    EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                    EventFields.Enum("type", FusEnums.NotificationType::class.java),
                )

            /** Logs Projects tab actions. */
            val projects = group.registerEvent("projects", { FusFieldDescriptions.UITabAction() })

            /** Logs Recents tab actions. */
            val recents = group.registerEvent("recents", { FusFieldDescriptions.UITabAction() })

            /** Logs Services tab actions. */
            val services = group.registerEvent("services", { FusFieldDescriptions.UITabAction() })

            /** Logs Toolbox self settings events. */
            val selfSettings =
                group.registerEvent("self.settings", { FusFieldDescriptions.UISettings() })

            /** Logs Toolbox Onboarding action. */
            val onboarding = group.registerEvent("onboarding", { FusFieldDescriptions.UIOnboarding() })

            /** Logs Toolbox Self Tabs. */
            val selfTabs =
                group.registerEvent(
                    "self.tabs",
                    EventFields.Enum("action", FusEnums.UIAction::class.java),
                    EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                )

            /** Logs Services action. */
            val servicesActions =
                group.registerEvent("services.actions", { FusFieldDescriptions.UIServiceAction() })

            /** Logs Services navigation to external page. */
            val servicesOpenWebsite =
                group.registerEvent("services.open.website", { FusFieldDescriptions.UIServiceAction() })

            /** Logs third-party software info events. */
            val thirdPartySoftware =
                group.registerEvent(
                    "third.party.software",
                    EventFields.Enum("action", FusEnums.UIAction::class.java),
                    EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                )

            /** Logs tool page external navigation event. */
            val toolOpenWebsite =
                group.registerEvent("tools.open.website", { FusFieldDescriptions.UIToolAction() })

            /** Logs tool settings events. */
            val toolSettings =
                group.registerEvent("tools.settings", { FusFieldDescriptions.UISettings() })

            /** Logs Tools actions. */
            val tools = group.registerEvent("tools", { FusFieldDescriptions.UITabAction() })

            /** Logs Tool VM Options events. */
            val VMOptions =
                group.registerEvent(
                    "tools.vmoptions",
                    EventFields.Enum("action", FusEnums.UIAction::class.java),
                    EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                )

            /**
             * Shares FusFieldDescriptions.UIToolAction with available.tools, installed.tools,
             * tools.open.website and tools.freeNonCommercialUse, so these five events carry the
             * same fields and differ only by id.
             */
            val whatsNew = group.registerEvent("whats.new", { FusFieldDescriptions.UIToolAction() })

            /** Logs "Freeze" events. */
            val freeze =
                group.registerEvent(
                    "freeze",
                    EventFields.Int(
                        "duration",
                        "Frame duration in milliseconds",
                    ),
                    EventFields.String(
                        "screen",
                        listOf(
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
                            "ServiceOverview",
                            "Onboarding",
                            "GatewayPlugins",
                            "GatewayProvider",
                            "GatewayEnvironment",
                            "GatewayUiPage"
                        )
                    ),
                )

            /** Logs free non-commercial use actions. */
            val freeNonCommercialUse =
                group.registerEvent(
                    "tools.freeNonCommercialUse",
                    { FusFieldDescriptions.UIToolAction() },
                )
        }

        /**
         * Version 2. url.handled and url.failed both accept a handler_class_fqdn only from
         * knownFQDNs, so a handler whose fully qualified class name is not listed cannot be named
         * by either event; url.no.handler carries no field. knownFQDNs must stay above those two
         * events: property initializers run in declaration order, and a list declared later would
         * still be null when they read it. A nested class is written with a dot, as in
         * CallbackProtocolHandler.Impl.
         */
        object UrlHandling : GroupCollection.FusGroup(
            id = "toolbox.url.handling",
            description = "The metric tracks url handlers that handled a particular jetbrains:// url or if toolbox failed to handle a url. 💬 TBX-16006",
            version = 2,
        ) {

            /** Handler class names that may be reported by the url events. */
            private val knownFQDNs = listOf(
                "com.jetbrains.toolbox.accounts.AccountManager",
                "com.jetbrains.toolbox.accounts.AccountManagerImpl",
                "com.jetbrains.toolbox.enterprise.EnterpriseReauthenticationProtocolHandler",
                "com.jetbrains.toolbox.gateway.GatewayProtocolHandler",
                "com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler",
                "com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager",
                "com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl",
                "com.jetbrains.toolbox.fleet.FleetProtocolHandler",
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

                "com.jetbrains.toolbox.educational.remdev.SpacelessUrlHandler",

                "com.jetbrains.toolbox.gateway.GatewayEnableProtocolHandler",
                "com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler.Impl",
                "com.jetbrains.toolbox.jbclient.JBClientProtocolHandler",
                "com.jetbrains.toolbox.tools.ToolManagerProtocolHandler",

                "com.jetbrains.toolbox.educational.EducationalProtocolHandler"
            )

            /** Logs successful handling of an url by a specific handler. */
            val urlHandled = group.registerEvent(
                "url.handled",
                EventFields.String(
                    "handler_class_fqdn",
                    allowedValues = knownFQDNs,
                )
            )

            /** Logs failed attempt to handle an url by a specific handler. */
            val urlFailed = group.registerEvent(
                "url.failed",
                EventFields.String(
                    "handler_class_fqdn",
                    allowedValues = knownFQDNs,
                )
            )

            /** Logs an url that no handler took. */
            val urlNoHandler = group.registerEvent("url.no.handler")
        }

        /**
         * Version 2, with a group id that differs from the object name. Each of its ten events
         * draws its fields from its own FusFieldDescriptions class, so no two events here share a
         * field set.
         */
        object Enterprise : GroupCollection.FusGroup(
            id = "toolbox.enterprise.configuration.performance",
            description =
                "The metric tracks performance of various configurators related to enterprise to benchmark their efficiency",
            version = 2,
        ) {

            /**
             * Reported as tool.configurator with the EnterpriseToolConfigurator fields;
             * tool.reconfigurator below has a separate field class, so the two can differ.
             */
            val toolConfigurator =
                group.registerEvent("tool.configurator", { FusFieldDescriptions.EnterpriseToolConfigurator() })

            /**
             * The refresh event, with EnterpriseRefresh fields; unlike the other events of this
             * group, its id names no tool, option or plugin.
             */
            val refresh = group.registerEvent("refresh", { FusFieldDescriptions.EnterpriseRefresh() })

            /**
             * tool.reconfigurator, with fields from EnterpriseToolReconfigurator, kept apart from
             * the tool.configurator fields above.
             */
            val toolReconfigurator =
                group.registerEvent("tool.reconfigurator", { FusFieldDescriptions.EnterpriseToolReconfigurator() })

            /**
             * tool.options, with fields from EnterpriseToolOptions.
             */
            val toolOptions =
                group.registerEvent("tool.options", { FusFieldDescriptions.EnterpriseToolOptions() })

            /**
             * vm.options; vm.options.configuration.step below is a separate event with its own
             * field class, and the UI group's tools.vmoptions is yet another event in another
             * group.
             */
            val vmOptions = group.registerEvent("vm.options", { FusFieldDescriptions.EnterpriseVmOptions() })

            /**
             * disabled.plugins, which shares its name prefix with
             * disabled.plugins.configuration.step below; the two use different field classes.
             */
            val disabledPlugins =
                group.registerEvent("disabled.plugins", { FusFieldDescriptions.EnterpriseDisabledPlugins() })

            /**
             * plugins.download, with EnterprisePluginsDownload fields.
             */
            val pluginsDownload =
                group.registerEvent("plugins.download", { FusFieldDescriptions.EnterprisePluginsDownload() })

            /**
             * The three configuration.step events share an id suffix, but each has its own field
             * class: disabled plugins here, then required plugins and VM options below.
             */
            val disabledPluginsConfigurationStep =
                group.registerEvent(
                    "disabled.plugins.configuration.step",
                    { FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep() },
                )

            /**
             * The required-plugins step; this group has no plain required.plugins event, only this
             * step event.
             */
            val requiredPluginsConfigurationStep =
                group.registerEvent(
                    "required.plugins.configuration.step",
                    { FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep() },
                )

            /**
             * The VM options step, the counterpart of vm.options above, with its own
             * EnterpriseVmOptionsConfigurationStep fields.
             */
            val vmOptionsConfigurationStep =
                group.registerEvent(
                    "vm.options.configuration.step",
                    { FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep() },
                )
        }

        /**
         * Default version 1. The class name must begin with one of the listed package prefixes and
         * continue with word characters or dots: java.lang.IllegalStateException matches as java
         * followed by .lang.IllegalStateException, while org.example.Foo contains none of the
         * prefixes. The location pattern spells out exactly three frames joined by a comma and a
         * space. Each frame is a dotted name ending in .kt, .java or #invoke, then a colon and a
         * possibly negative line number, for example "Foo.kt:12, Bar.java:-1, Baz#invoke:7".
         */
        object Exceptions : GroupCollection.FusGroup(
            id = "toolbox.exceptions",
            description = "The metric tracks exceptions in core code (not including plugins). 💬 TBX-10879",
        ) {
            /** Logs an exception class name with its location. */
            val exception =
                group.registerEvent(
                    "exception",
                    EventFields.StringValidatedByInlineRegexp(
                        "exception_class_name",
                        "(com\\.intellij|com\\.jetbrains|java|javax|kotlin|kotlinx|org\\.intellij|org\\.jetbrains)[\\w.]+",
                    ),
                    EventFields.StringValidatedByInlineRegexp(
                        "location",
                        "[\\w.]+((\\.kt)|(\\.java)|(#invoke)){1}:-?\\d+, [\\w.]+((\\.kt)|(\\.java)|(#invoke)){1}:-?\\d+, [\\w.]+((\\.kt)|(\\.java)|(#invoke)){1}:-?\\d+",
                    ),
                )
        }

        /**
         * Default version 1. Each of its three events passes a third, positional string as the
         * event description and uses its own field set: EducationalAction,
         * EducationalToolInstallationAction and EducationalOpenCourseAction.
         */
        object Educational : GroupCollection.FusGroup(
            id = "toolbox.educational",
            description = "The metric tracks stages of opening JetBrains Academy courses via Toolbox App",
        ) {
            /** Reports Open Course lifecycle in Toolbox App */
            val openCourseRequest = group.registerEvent("open.course.request", { FusFieldDescriptions.EducationalAction() },
                "Toolbox App started to process event to open JetBrains Academy course")

            /** Reports the tool installation step of opening a course */
            val toolInstallation = group.registerEvent("tool.installation", { FusFieldDescriptions.EducationalToolInstallationAction() },
                "Tool used for course opening")

            /** Reports invocation of the tool's Open Course dialog */
            val openCourseDialog = group.registerEvent("open.course.dialog", { FusFieldDescriptions.EducationalOpenCourseAction() },
                "Toolbox App invoked command to show Open Course dialog in the tool")
        }

        /**
         * Counter group at version 2 whose two events both use FusFieldDescriptions.PluginEvent,
         * so install and uninstall carry identical fields. It shares its simple name with
         * States.Plugins, which is a separate STATE group with the id toolbox.plugins.states.
         */
        object Plugins : GroupCollection.FusGroup(
            id = "toolbox.plugins",
            description = "The metric tracks plugin usages. 💬 TBX-12837",
            version = 2
        ) {
            /** This event is logged when a plugin is installed */
            val pluginInstalled = group.registerEvent("plugin.installed", { FusFieldDescriptions.PluginEvent() })

            /** This event is logged when a plugin is uninstalled */
            val pluginUninstalled = group.registerEvent("plugin.uninstalled", { FusFieldDescriptions.PluginEvent() })
        }

        /**
         * Version 3. RemoteDevEnvironmentAndToolEvent serves ide.connection.requested,
         * ide.disconnected, remote.tool.click and existing.client.activation, and
         * RemoteDevEnvironmentHintEvent serves both environment.suggestion events. Connection
         * success, connection failure, disconnection and project clicks each have a field set of
         * their own. Like Plugins, this group shares its simple name with a group in States.
         */
        object RemoteDev : GroupCollection.FusGroup(
            id = "toolbox.remdev",
            description = "The metric tracks various actions with remote development. 💬 TBX-12837",
            version = 3
        ) {
            /** This event is logged when environment connection succeeds. */
            val environmentConnected =
                group.registerEvent("environment.connected", { FusFieldDescriptions.RemoteDevEnvironmentConnectionSuccessEvent() })

            /** This event is logged when an environment connection fails. */
            val environmentConnectionFailed =
                group.registerEvent("environment.connectionFailed", { FusFieldDescriptions.RemoteDevEnvironmentConnectionIssueEvent() })

            /** This event is logged when the environment is disconnected. */
            val environmentDisconnected =
                group.registerEvent("environment.disconnected", { FusFieldDescriptions.RemoteDevEnvironmentDisconnectionEvent() })

            /** This event is logged when the IDE connection is requested. */
            val ideConnectionRequested =
                group.registerEvent("ide.connection.requested", { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })

            /** This event is logged when the IDE is disconnected. */
            val ideDisconnected =
                group.registerEvent("ide.disconnected", { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })

            /** This event is logged when the user accepts the suggested environment. */
            val suggestedEnvironmentAccepted =
                group.registerEvent("environment.suggestion.accepted", { FusFieldDescriptions.RemoteDevEnvironmentHintEvent() })

            /** This event is logged when the user declines the suggested environment. */
            val suggestedEnvironmentDeclined =
                group.registerEvent("environment.suggestion.declined", { FusFieldDescriptions.RemoteDevEnvironmentHintEvent() })

            /** This event is logged when the user clicks on a remote tool entry. */
            val remoteToolClick =
                group.registerEvent("remote.tool.click", { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })

            /** This event is logged when the user clicks on a remote project entry. */
            val remoteProjectClick =
                group.registerEvent("remote.project.click", { FusFieldDescriptions.RemoteDevProjectClickEvent() })

            /** This event is logged when an existing client is activated. */
            val existingClientActivation =
                group.registerEvent("existing.client.activation", { FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent() })
        }

        /**
         * Version 3. window.shown and open.in.main.window.action both take a
         * FusEnums.ReportedWindow value, under the field names window and sourceWindow, and
         * quick.access.start.chat has no field. The shortcut pattern ignores case and needs at
         * least one modifier followed by a plus before the key. "Ctrl+Shift+F12" matches through
         * two modifiers and F with two digits, while a bare "k" or "ctrl+" does not. The escaped
         * dollar sign in the Kotlin string is the end anchor.
         */
        object WindowManagement : GroupCollection.FusGroup(
            id = "toolbox.windowManagement",
            description = "The metric tracks events related to Window Management. 💬 TBX-4039",
            version = 3
        ) {
            /** Reports that window is shown. Only specific windows are reported. */
            val windowShownEvent = group.registerEvent(
                "window.shown",
                EventFields.Enum("window", FusEnums.ReportedWindow::class.java),
                eventDescription = "Reports that window is shown. Only specific windows are reported."
            )

            /** Action 'Open in Main Window' is triggered. */
            val openInMainWindowAction = group.registerEvent(
                "open.in.main.window.action",
                EventFields.Enum("sourceWindow", FusEnums.ReportedWindow::class.java),
                eventDescription = "Action 'Open in Main Window' is triggered."
            )

            /** User pressed 'send' button in the Quick Access popup. */
            val quickAccessStartChat = group.registerEvent(
                "quick.access.start.chat",
                eventDescription = "User pressed 'send' button in the Quick Access popup."
            )

            /** User clicked on tray widget icon. */
            val trayIconAction = group.registerEvent(
                "tray.action.triggered",
                EventFields.Enum("action", FusEnums.TrayIconActions::class.java),
                eventDescription = "User clicked on tray widget icon."
            )

            /** Global shortcut is triggered. */
            val globalShortcut = group.registerEvent(
                "global.shortcut.triggered",
                EventFields.Enum("action", FusEnums.GlobalShortcutActions::class.java),
                /** Example value: "ctrl+k" */
                EventFields.StringValidatedByInlineRegexp(
                    "shortcut",
                    "(?i)^((ctrl|alt|shift|command|meta|cmd|win|option)\\+)+(\\w|F\\d{1,2}|[,.\\-/;'\\[\\]=`\\\\]|esc|tab|space|insert|delete|home|end|pageup|pagedown|backspace|enter|escape)\$"
                ),
                eventDescription = "Global shortcut is triggered."
            )
        }

        /**
         * Built anew on each read. Reading each .group forces that group object to initialize, and
         * with it all of its registerEvent calls. All fourteen Counters groups appear once, in an
         * order that differs from their declaration order; a group declared above but left out of
         * this list is not returned here.
         */
        val groups: List<EventLogGroup>
            get() = listOf(
                Account.group,
                Enterprise.group,
                Educational.group,
                Exceptions.group,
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
    }

    /**
     * Groups of the STATE type; as with Counters, each nested group takes that type from this
     * enclosing object rather than from an argument.
     */
    object States: GroupCollection(type = EventLogGroup.Type.STATE) {

        /**
         * Version 8. Local project counts use FusFieldDescriptions.LocalProjects, while remote
         * ones use the different Projects set, so the two events may carry different fields.
         * services and tools.amount declare two Int fields each; in tools.amount, installed and
         * manually_installed are separate values that nothing here ties to each other.
         */
        object Common : GroupCollection.FusGroup(
            id = "toolbox.common.states",
            description = "The metric reports which IDE users have installed on machine and how many projects they use. 💬 TBX-4096.",
            version = 8,
        ) {
            /** Reports tools installed in Toolbox App. */
            val installedTools = group.registerEvent("tools.installed", { FusFieldDescriptions.Tool() })

            /** Reports local projects count. */
            val localProjectCount = group.registerEvent("projects.amount", { FusFieldDescriptions.LocalProjects() })

            /** Reports remote projects count. */
            val remoteProjectCount = group.registerEvent("remote.projects.amount", { FusFieldDescriptions.Projects() })

            /** Reports specific services count. */
            val services =
                group.registerEvent(
                    "services",
                    EventFields.Int("datalore"),
                    EventFields.Int("space"),
                )

            /** Reports tool counts. */
            val toolCount =
                group.registerEvent(
                    "tools.amount",
                    EventFields.Int("installed"),
                    EventFields.Int("manually_installed"),
                )
        }

        /**
         * Version 3. The name event accepts only "Linux", "Mac OS X" or "Windows". The version
         * event's os field accepts "Mac OS X", "Windows" and "Linux/" joined with each of the 41
         * flavors below, 43 values in all: "Linux/ubuntu" is valid there, but plain "Linux" is
         * not. os_version is checked by the regexp referred to by the name "version" instead of an
         * inline pattern. keychain uses the generic form Enum<FusEnums.KeychainBackend>, which
         * takes the enum from the type argument instead of a Class object.
         */
        object OperatingSystem : GroupCollection.FusGroup(
            id = "toolbox.os",
            description = "The metric reports the operational system name and version. 💬 TBX-4096.",
            version = 3,
        ) {
            /** Reports operating system. */
            val name =
                group.registerEvent(
                    "name",
                    EventFields.String("name", listOf("Linux", "Mac OS X", "Windows")),
                )

            /**
             * Must stay above version, whose initializer maps over it: property initializers run
             * in declaration order, so a list declared later would still be null there and the map
             * call would fail. The "unknown" entry makes "Linux/unknown" an allowed value.
             */
            private val linuxFlavors =
                listOf(
                    "almalinux",
                    "alpine",
                    "amzn",
                    "antergos",
                    "arch",
                    "archarm",
                    "arcolinux",
                    "centos",
                    "clear-linux-os",
                    "clearos",
                    "cumulus-linux",
                    "debian",
                    "elementary",
                    "endeavouros",
                    "fedora",
                    "gentoo",
                    "ios_xr",
                    "kali",
                    "linuxmint",
                    "mageia",
                    "manjaro",
                    "manjaro-arm",
                    "nixos",
                    "ol",
                    "opensuse",
                    "opensuse-leap",
                    "pop",
                    "rancheros",
                    "raspbian",
                    "rhel",
                    "rocky",
                    "scientific",
                    "slackware",
                    "sled",
                    "sles",
                    "sles_sap",
                    "ubuntu",
                    "virtuozzo",
                    "XCP-ng",
                    "xenenterprise",
                    "unknown",
                )

            /** Reports operating system version. */
            val version =
                group.registerEvent(
                    "version",
                    EventFields.String("os", listOf("Mac OS X", "Windows") + linuxFlavors.map { "Linux/$it" }),
                    EventFields.StringValidatedByRegexp("os_version", "version"),
                )

            /** Reports operating system architecture. */
            val architecture =
                group.registerEvent(
                    "architecture",
                    EventFields.String("architecture", listOf("x64", "arm64")),
                )

            /** Reports the keychain backend being used for storing secrets. */
            val keychain = group.registerEvent(
                "keychain",
                EventFields.Enum<FusEnums.KeychainBackend>("backend")
            )
        }

        /**
         * Adding one constant to any of UILanguage, ProxyType, Theme, ToolboxSettingsField or
         * State raises the version by one. Removing one constant while adding another elsewhere
         * leaves the sum, and so the version, unchanged. The proxy event lowercases each ProxyType
         * name before reporting it. The theme event reports Theme.System as "Auto" and any other
         * value through toString(), while resolved_value uses the plain Enum field with no
         * transform.
         */
        object Settings : GroupCollection.FusGroup(
            id = "toolbox.settings",
            description = "The metric tracks state of settings fields. 💬 TBX-4096, TBX-4359, TBX-4259",
            // derived from the reported enums, so it changes whenever one of them changes
            version = UILanguage.entries.size + ProxyType.entries.size + Theme.entries.size + FusEnums.ToolboxSettingsField.entries.size + FusEnums.State.entries.size - 22,
        ) {
            /** Reports current selected language and whether tool localization is enabled. */
            val language =
                group.registerEvent(
                    "language",
                    EventFields.Enum("value", UILanguage::class.java),
                    EventFields.Boolean("localize_tools"),
                )

            /** Reports UI region. */
            val region = group.registerEvent("region", EventFields.Enum("region", UIRegion::class.java))

            /** Reports Toolbox proxy type. */
            val Proxy =
                group.registerEvent(
                    "proxy",
                    EventFields.Enum(
                        "value",
                        ProxyType::class.java,
                        transform = { it.name.lowercase() },
                    ),
                )

            /** Reports Toolbox theme. */
            val theme =
                group.registerEvent(
                    "theme",
                    EventFields.Enum(
                        "value",
                        Theme::class.java,
                        transform = { if (it == Theme.System) "Auto" else it.toString() },
                    ),
                    EventFields.Enum("resolved_value", Theme::class.java),
                )

            /** Reports state (enabled/disabled) of toolbox individual settings fields. */
            val toolbox = group.registerEvent(
                "toolbox",
                EventFields.Enum("field", FusEnums.ToolboxSettingsField::class.java),
                EventFields.Enum("state", FusEnums.State::class.java),
            )

            /** Reports individual tool settings. */
            val tools =
                group.registerEvent("tools", { FusFieldDescriptions.ToolSettings() })
        }

        /**
         * Keeps the default version 1. Its single event reports the combined size as a Long and
         * the tool and version counts as Ints. The delete.leftover.directories event in
         * IdeIntegration is a separate counter event in a separate group with a different field
         * set.
         */
        object Storage : GroupCollection.FusGroup(
            id = "toolbox.storage.states",
            description = "The metric reports how much storage space do various tools take. 💬 TBX-706.",
        ) {
            /** Logs leftover IDE directories. */
            val leftoverIDEDirectories =
                group.registerEvent(
                    "leftover.ide.directories",
                    EventFields.Long("size"),
                    EventFields.Int("tools"),
                    EventFields.Int("versions"),
                )
        }

        /**
         * Shares the simple name UI with Counters.UI, so code outside must qualify it as
         * States.UI. The two groups are kept apart by their ids, toolbox.ui.states here and
         * toolbox.ui there. Version 5.
         */
        object UI : GroupCollection.FusGroup(
            id = "toolbox.ui.states",
            description = "The metric tracks various states of the UI, e.g., currently selected tab on the main page, etc. 💬 TBX-5621",
            version = 5,
        ) {
            /**
             * Reports the selected tab as a Tab enum constant under the field value, so the
             * accepted values follow Tab's constants.
             */
            val tabs = group.registerEvent("tabs.selected", EventFields.Enum("value", Tab::class.java))

            /**
             * Uses the same event id, available.subscriptions, as an event in Counters.UI; they do
             * not clash because they belong to different groups. This one carries a single
             * Boolean, section_expanded.
             */
            val availableSubscriptions = group.registerEvent(
                "available.subscriptions",
                EventFields.Boolean(
                    "section_expanded",
                ),
                eventDescription = "The event tracks the state of the available subscriptions section. It is tracked only if visible, which is when the user is not logged in with their enterprise account and doesn't have an active APP subscription. 💬 TBX-14972",
            )

            /**
             * Fields come from FusFieldDescriptions.UISidebarAction. The field-less sidebar click,
             * double-click and drag events in Counters.UI record only that an action happened,
             * while this event carries the sidebar state itself.
             */
            val mainSidebarState = group.registerEvent(
                "main.sidebar.state",
                { FusFieldDescriptions.UISidebarAction() },
                eventDescription = "The event tracks the main sidebar state (hidden, compact, full) in the app. 💬 TBX-15376"
            )

            /**
             * Fields come from FusFieldDescriptions.UIMainWindowState; per its description, the
             * window size is reported as width and height ranges rather than exact values.
             */
            val mainWindowState = group.registerEvent(
                "main.window.state",
                { FusFieldDescriptions.UIMainWindowState() },
                eventDescription = "The event tracks the main window size via width/height ranges. 💬 TBX-15980"
            )
        }

        /**
         * Version 3. user.authenticated reports three independent Booleans, so any combination,
         * including all false, can be sent; user.subscriptions does the same with two Booleans.
         */
        object User : GroupCollection.FusGroup(
            id = "toolbox.user.states",
            description = "The metric tracks various states of users, e.g., if user is authenticated or not, etc. 💬 TBX-4353",
            version = 3,
        ) {

            /** Reports which user accounts are logged in toolbox. */
            val authenticated =
                group.registerEvent(
                    "user.authenticated",
                    EventFields.Boolean("jba"),
                    EventFields.Boolean("space"),
                    EventFields.Boolean(
                        "tbe",
                        "true if the user's account is managed by their respective company, is a so called `enterprise` user",
                    )
                )

            /** Reports whether JBA account has APP or DUL subscriptions. */
            val subscriptions =
                group.registerEvent(
                    "user.subscriptions",
                    EventFields.Boolean("app", "true if user has the APP subscription in JetBrains Account"),
                    EventFields.Boolean("dul", "true if user has the DUL subscription in JetBrains Account")
                )

            /**
             * Its field set is LicenseEventField rather than a member of FusFieldDescriptions like
             * the other lambda-based events, and its description is passed by name.
             */
            val licenses = group.registerEvent("user.licenses", { LicenseEventField() },
                eventDescription = "The metric tracks active licenses a user has. 💬 TBX-15853")
        }

        /**
         * The STATE group that shares its simple name with Counters.Plugins, at version 2. It
         * reports the list of installed plugins through InstalledPluginsList, whereas the counter
         * group records single install and uninstall events.
         */
        object Plugins : GroupCollection.FusGroup(
            id = "toolbox.plugins.states",
            description = "The metric tracks various states related to installed plugins. 💬 TBX-12837",
            version = 2,
        ) {
            /** Reports the installed plugins. */
            val installedPlugins = group.registerEvent("plugins.installed", { FusFieldDescriptions.InstalledPluginsList() })
        }

        /**
         * Version 2. environment.statistics and plugin.statistics each draw on their own field
         * set; the simple name RemoteDev is also used by the COUNTER group with the id
         * toolbox.remdev.
         */
        object RemoteDev : GroupCollection.FusGroup(
            id = "toolbox.remdev.states",
            description = "The metric tracks various states of remote development, e.g., enabled plugins, environment counts per plugin, etc. 💬 TBX-12837",
            version = 2,
        ) {
            /** Reports environment statistics. */
            val environmentStatistics = group.registerEvent(
                "environment.statistics",
                { FusFieldDescriptions.RemoteDevEnvironmentStatistics() })

            /** Reports the state of remote development plugins. */
            val pluginStatistics = group.registerEvent("plugin.statistics", { FusFieldDescriptions.RemoteDevPluginStatistics() })
        }

        /**
         * Like Counters.groups, this returns a fresh list on each read, and its .group accesses
         * initialize each group object; all eight groups declared in States appear here once.
         */
        val groups: List<EventLogGroup>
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
    }

}
