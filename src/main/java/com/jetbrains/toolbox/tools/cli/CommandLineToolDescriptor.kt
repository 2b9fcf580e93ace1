package com.jetbrains.toolbox.tools.cli

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import okio.Path

/**
 * Describes a command line tool which the user runs through its [shim].
 */
interface CommandLineToolDescriptor {
    /**
     * Only vendor has a default (null). Every other property and installCommand must be supplied
     * by implementations. installCommand accepts a null argument and returns the command as
     * separate strings, one element per argument.
     */
    val toolId: ToolId

    /**
     * Human-readable name of the product
     */
    val name: String

    /**
     * Product's vendor, if known
     */
    val vendor: String? get() = null

    /**
     * Human-readable description
     */
    val description: String

    /**
     * Webpage URL of the product
     */
    val homeUrl: String

    /**
     * Additional links for the product.
     */
    val links: List<ProductOverviewAdditionalLink>


    /**
     * Path to an icon resource to be used
     */
    val iconResource: String?

    /**
     * Note describing additional instructions for the user regarding product's uninstallation.
     */
    val uninstallNote: LocalizableString

    /**
     * Path to a shim, i.e. an executable file which serves as the "main entrypoint" of the command line
     * tool.
     */
    val shim: Path

    /**
     * Root directory of the installed product/plugin/tool/whatever.
     */
    val dataRoot: Path

    /**
     * Command which gets run when installing the tool.
     */
    fun installCommand(argument: String?): List<String>
}
