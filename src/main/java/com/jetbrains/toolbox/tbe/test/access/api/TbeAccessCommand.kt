/*
 * Defines a closed set of commands as one sealed hierarchy that kotlinx.serialization encodes
 * polymorphically. Commands without arguments are singleton objects, and each command aimed at one
 * IDE carries its IdeId.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Each subclass is encoded with a type discriminator holding its serial name, which defaults to
 * the fully qualified class name, so renaming or moving a variant changes its encoded form.
 */
@Serializable
sealed class TbeAccessCommand {
    @Serializable
    data object Healthcheck : TbeAccessCommand()

    @Serializable
    data object GetAppState : TbeAccessCommand()

    @Serializable
    data object ListIdes : TbeAccessCommand()

    @Serializable
    data object ListInstalledIdes : TbeAccessCommand()

    /**
     * Commands that target an IDE hold only an IdeId, so IdeId must itself be serializable for
     * them to encode.
     */
    @Serializable
    data class CheckIfUpdateAvailable(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class CheckIfDowngradeAvailable(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class Update(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class Downgrade(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class RunIde(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class UninstallIde(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class ResetSettings(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class InstallIde(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data object CheckForUpdates : TbeAccessCommand()

    @Serializable
    data object AcceptLicense : TbeAccessCommand()

    @Serializable
    data object JoinTBE : TbeAccessCommand()

    @Serializable
    data object LeaveTbe : TbeAccessCommand()

    @Serializable
    data object CheckIfJoinedTBE : TbeAccessCommand()

    @Serializable
    data object CompleteTechnicalOnboarding : TbeAccessCommand()
}
