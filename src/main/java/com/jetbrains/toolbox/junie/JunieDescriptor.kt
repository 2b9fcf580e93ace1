/*
 * Describes the Junie command-line tool to the host: its identity, display text, links, icon,
 * uninstall note, where it lives under the user's home, and how to install it. Locations are
 * resolved from the home directory in WellKnownPaths. The Os value passed in picks both the shim
 * file name and the install command, and both are fixed when the object is built.
 */
package com.jetbrains.toolbox.junie

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import okio.Path

/**
 * Descriptor for Junie CLI.
 */
class JunieDescriptor(paths: WellKnownPaths, private val os: Os) : CommandLineToolDescriptor {

  /**
   * Module.kt reads this id back from the descriptor to build the TaggedApplication, so it is the
   * single source of the tool's identity.
   */
  override val toolId: ToolId = WellKnownApplications.Junie

  override val name: String = "Junie CLI"

  override val description: String = "The JetBrains coding agent for the terminal"

  override val homeUrl: String = "https://junie.jetbrains.com/"

  /**
   * The first link reuses homeUrl, so changing homeUrl also changes the homepage link.
   */
  override val links: List<ProductOverviewAdditionalLink> = listOf(
    ProductOverviewAdditionalLink("homepage", "More about Junie", link = homeUrl),
    ProductOverviewAdditionalLink("whatsnew", "What's new in Junie", link = "https://junie.jetbrains.com/whats-new"),
    ProductOverviewAdditionalLink("blog", "Blog", link = "https://junie.jetbrains.com/blog"),
    ProductOverviewAdditionalLink("documentation", "Documentation", link = "https://junie.jetbrains.com/docs/junie-cli.html"),
  )

  /** Classpath resource path of the icon. */
  override val iconResource: String = "/junie/junie.svg"

  /** Tells the user which files stay behind after uninstalling. */
  override val uninstallNote: LocalizableString = trl("Toolbox removes the Junie CLI files and the junie command. The PATH entry for ~/.local/bin and the ~/.junie folder stay.")

  /** Data dir: ~/.local/share/junie/. */
  override val dataRoot: Path = paths.home.resolve(".local").resolve("share").resolve("junie")

  /** Path of the junie command; the extension depends on the OS. */
  override val shim: Path = paths.home.resolve(".local").resolve("bin").resolve(if (os == Os.Windows) "junie.bat" else "junie")

  /**
   * On Windows the powershell argument, if not null, replaces the default executable; on other
   * systems it is ignored.
   */
  override fun installCommand(powershell: String?): List<String> = if (os == Os.Windows) {
    // PowerShell runs without profiles or prompts and with the execution policy bypassed for this
    // process, then downloads the install script with irm and runs it with iex.
    listOf(
      powershell ?: "powershell.exe",
      "-NoProfile",
      "-NonInteractive",
      "-ExecutionPolicy",
      "Bypass",
      "-Command",
      "iex (irm 'https://junie.jetbrains.com/tb/install.ps1')"
    )
  }
  else {
    // curl's -f makes HTTP errors fail instead of printing the error body, -sS hides progress but
    // still shows errors, and -L follows redirects; the script is piped straight into bash.
    listOf(
      "/bin/bash",
      "-c",
      "curl -fsSL https://junie.jetbrains.com/tb/install.sh | bash",
    )
  }
}
