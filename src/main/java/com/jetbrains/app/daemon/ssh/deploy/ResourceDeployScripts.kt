package com.jetbrains.app.daemon.ssh.deploy

import java.nio.charset.Charset

/**
 * A [DeployScriptSet] implementation that takes the scripts from the resources
 *
 * @property resourceDirectory the directory in the resources that contains the script templates
 */
internal open class ResourceDeployScripts(private val resourceDirectory: String) :
  DeployScriptSet {
  private companion object {
    private const val POSIX_BOOTSTRAP_NAME = "ssh-deploy-bootstrap.sh"
    private const val POWERSHELL_BOOTSTRAP_NAME = "ssh-deploy-bootstrap.ps1"
    private const val POSIX_DEPLOY_SCRIPT_NAME = "ssh-deploy-script.sh"
    private const val POWERSHELL_DEPLOY_SCRIPT_NAME = "ssh-deploy-script.ps1"
  }

  override val powershellBootstrapScriptOneliner: String
    get() {
      val resourceName = getResourcePath(POWERSHELL_BOOTSTRAP_NAME)

      // This resource must be stored as UTF-16. Java's UTF-16 decoder uses a byte-order mark if
      // present and otherwise assumes big-endian.
      val lines = getResourceAsString(resourceName, Charsets.UTF_16)
        .lines()
        .map { it.trim() }
        // ignore empty lines and comment lines
        .filter { it.isNotEmpty() && !it.startsWith('#') }

      // After blank and '#' lines are dropped, exactly one line must remain, otherwise
      // IllegalStateException lists what is left.
      check(lines.size == 1) {
        "Expecting one and only line from bootstrap '$resourceName', but got:\n${lines.joinToString("\n")}"
      }

      return lines.single()
    }

  override val posixBootstrapScriptOneliner: String
    get() {
      val script = getResourceAsString(getResourcePath(POSIX_BOOTSTRAP_NAME))

      return script.asOneliner()
    }

  override val deployPowershellScriptContent: String
    get() {
      val scriptContent = getResourceAsString(
        getResourcePath(POWERSHELL_DEPLOY_SCRIPT_NAME),
        Charsets.UTF_16,
      )
        .replace("\r", "")
        .replace("\n", "\r\n")

      return scriptContent
    }

  override val deployShellScriptContent: String
    get() {
      val scriptContent =
        getResourceAsString(getResourcePath(POSIX_DEPLOY_SCRIPT_NAME)).lines()
          .removeCommentsAndShellLine()
          .joinToString("\n")

      return scriptContent
    }

  /**
   * Reads a resource file as a string
   *
   * @param resourceName the path of the resource
   * @param charset the charset to decode the resource with
   * @return the resource content
   */
  protected fun getResourceAsString(
    resourceName: String,
    charset: Charset = Charsets.UTF_8,
  ): String {
    // A missing resource fails with NullPointerException; `use` closes the stream even when
    // reading throws.
    return this.javaClass.classLoader.getResourceAsStream(resourceName)!!.use {
      String(it.readAllBytes(), charset)
    }
  }

  private fun getResourcePath(resourceName: String): String {
    return "$resourceDirectory/$resourceName"
  }
}
