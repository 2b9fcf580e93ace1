/*
 * Lists, as enum constants, the screens navigation can reach, with a nested enum naming the
 * parameters those screens can carry.
 */
package com.jetbrains.toolbox.ui.navigation.route

/**
 * Each constant's name() and ordinal come from its spelling and position, so renaming or
 * reordering constants changes both.
 */
enum class Route {
    Main,
    Settings,
    Chat,
    InstalledTool,
    NewAvailableTool,
    NewToolVersions,
    ThirdParty,
    KitchenSink,
    Recents,
    EndUserAgreement,
    LicenseAgreement,
    ProposeEnterpriseConfig,
    WhatsNewInAvailableTool,
    WhatsNewInInstalledTool,
    WhatsNewInApp,
    WhatsNewInCurrentApp,
    LeftoverIDEDirectories,
    FrontendToolsCleanup,
    ServiceOverview,
    ModalAction,
    Onboarding,
    Plugins,
    AvailablePlugin,
    Welcome,
    TestWhatsNew,
    RemoteDevProvider,
    RemoteDevEnvironment;

    /**
     * Nested inside Route and referred to as Route.Parameters; its constants are separate from
     * Route's own.
     */
    enum class Parameters {
        Tab,
        NavigateBackOnLogin,
        ChatId,
        ProviderId,
        ChannelId,
        EnvironmentId,
        ToolName,
        ToolId,
        BuildId,
        VersionName,
        LicenseAgreementContent,
        LicenseAgreementRequired,
        ConfigUrl,
        JoinAfter,
        DisplayForUpdate,
        ServiceId,
        NameAndVersion,
        WhatsNewContent,
        WhatsNewLinkUrl,
        WhatsNewLinkText,
        Message,
        InitialExpanded,
        PluginId
    }
}
