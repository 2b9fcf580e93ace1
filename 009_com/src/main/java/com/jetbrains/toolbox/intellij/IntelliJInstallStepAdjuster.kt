/*
 * Gives IntelliJ additional install steps and commands their own vmoptions file in a temp
 * directory, edits that file, and exports its path through environment variables.
 * adjustInstallStep gets the path from withVmoptionsPath. When IntelliJ options are present, it
 * copies the requested config directories into tempDir, creates the requested directories, points
 * system properties at them and at logsDir, merges extra vmoptions text, drops -agentlib options,
 * then validates and saves. adjustInstallStepCommand does only the merge, and only when there is
 * extra text. cleanupInstallStep echoes idea.log into the debug log.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.logic.getDefaultDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptionsStrings
import com.jetbrains.toolbox.intellij.vmoptions.generateVmOptionsName
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlin.jvm.JvmInline

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer

import org.tinylog.kotlin.Logger

class IntelliJInstallStepAdjuster(private val fileSystem: FileSystem) : InstallStepAdjuster {

  /**
   * Lets withVmoptionsPath read and extend the environment of an AdditionalInstallStep. plus wraps
   * a copied step, so the original step is never changed, and flush returns the latest copy.
   */
  @JvmInline
  value class AdditionalInstallStepEnv(
    private val step: AdditionalInstallStep,
  ) : EnvPropertiesAccessWrapper<AdditionalInstallStep, AdditionalInstallStepEnv> {

    override val additionalEnvironmentVariables
      get() = step.additionalEnvironmentVariables

    override val vmoptionsEnvironmentVariable
      get() = step.intellijOptions?.vmoptionsEnvironmentVariable

    /**
     * Adding a pair to a map replaces any existing value for the same key.
     */
    override fun plus(env: Pair<String, String>) = AdditionalInstallStepEnv(
      step.copy(additionalEnvironmentVariables = step.additionalEnvironmentVariables + env)
    )

    override fun flush() = step
  }

  /**
   * Does the same as AdditionalInstallStepEnv, but for a Command.
   */
  @JvmInline
  value class CommandEnv(
    private val command: Command,
  ) : EnvPropertiesAccessWrapper<Command, CommandEnv> {

    override val additionalEnvironmentVariables
      get() = command.additionalEnvironmentVariables

    override val vmoptionsEnvironmentVariable: String?
      get() = command.intellijOptions?.vmoptionsEnvironmentVariable

    override fun plus(env: Pair<String, String>) = CommandEnv(
      command.copy(additionalEnvironmentVariables = command.additionalEnvironmentVariables + env)
    )

    override fun flush() = command
  }

  /**
   * The self type This makes plus return the concrete wrapper, so generic code can chain plus
   * calls and then flush back to the wrapped type.
   */
  interface EnvPropertiesAccessWrapper<Wrapped, This : EnvPropertiesAccessWrapper<Wrapped, This>> {
    val additionalEnvironmentVariables: Map<String, String>
    val vmoptionsEnvironmentVariable: String?
    operator fun plus(env: Pair<String, String>): This
    fun flush(): Wrapped
  }

  override fun adjustInstallStep(
    step: AdditionalInstallStep,
    toolInstance: ToolInstance,
    tempDir: Path,
    logsDir: Path,
  ): AdditionalInstallStep {
    val intellij = step.intellijOptions
    // The result carries the added environment variables even when intellij is null. In that case
    // the vmoptions file may still be copied into tempDir but is not edited.
    val (result, vmoptionsPath) = AdditionalInstallStepEnv(step).withVmoptionsPath(
      fileSystem, tempDir, toolInstance.vmoptionsPath
    )

    if (intellij != null) {
      VmOptionsManagerImpl(
        fileSystem = fileSystem,
        validator = VmOptionsValidator(fileSystem)
      ).apply {
        val vmoptions = createEditor(vmoptionsPath)

        if (intellij.dirsToCopy.isNotEmpty()) {
          val systemProperty = vmoptions.getSystemProperty("idea.plugins.path")
          // This is a plain string prefix test. For example, with install directory /opt/idea, a
          // value of /opt/idea/plugins passes and /home/u/plugins raises the error.
          if (systemProperty != null && !systemProperty.value.startsWith(toolInstance.channel.installationDirectory.toString())) {
            errorResult("Copying custom config directories is not supported when custom plugin directory is used")
          }
        }

        // Each relative name serves as both the system property name and the subdirectory under
        // tempDir. The source comes from the property already in the vmoptions, or else from the
        // tool's default config directories.
        intellij.dirsToCopy.forEach { dirToCopyRelative ->
          val dirToCopy = resolveIntellijDataDirectory(
            (toolInstance.tool as EphemeralTool).intellijExtension?.defaultConfigDirectories,
            vmoptions,
            dirToCopyRelative
          ) ?: errorResult("Can't resolve required config directory $dirToCopyRelative for local item ${toolInstance.channel.installationDirectory}")
          // A path taken from the vmoptions property is not checked for existence until this line.
          if (!fileSystem.exists(dirToCopy)) errorResult("Config directory $dirToCopy doesn't exist")
          Logger.debug("${step.id}: copying directory $dirToCopy to a temp location $tempDir")
          val tempDirectory = tempDir.resolve(dirToCopyRelative)
          fileSystem.copyRecursively(dirToCopy, tempDirectory)
          // The property is redirected to the copy, so the installer works on the temp copy
          // instead of the original directory.
          vmoptions.setSystemProperty(dirToCopyRelative, tempDirectory.toString())
        }
        intellij.dirsToCreate.forEach {
          val dir = tempDir.resolve(it)
          fileSystem.createDirectories(dir)
          vmoptions.setSystemProperty(it, dir.toString())
        }

        // Logs go to logsDir so that cleanupInstallStep can find idea.log there.
        vmoptions.setSystemProperty("idea.log.path", logsDir.toString())
        if (intellij.additionalVmoptionsContent.isNotEmpty()) {
          vmoptions.applyVmOptionsStrings(LegacyVmOptionsEditor.fromString(intellij.additionalVmoptionsContent).options)
        }
        // This runs after the extra content is merged, so -agentlib options that come from that
        // content are removed too.
        vmoptions.removeOptionsByPrefix("-agentlib")
        // The file is saved to the same path that the returned step exports through its
        // environment variables.
        validateAndSave(vmoptionsPath, vmoptions, IntelliJPlatformData())
      }
    }
    return result
  }

  override fun adjustInstallStepCommand(
    command: Command,
    toolInstance: ToolInstance,
    tempDir: Path,
  ): Command {
    with(command) {
      val additionalVmoptionsContent = intellijOptions?.additionalVmoptionsContent ?: ""
      // Without extra content the command comes back unchanged: no temp file is made and no
      // variables are added.
      return if (additionalVmoptionsContent.isNotEmpty()) {
        val (result, vmoptionsPath) = CommandEnv(command).withVmoptionsPath(
          fileSystem, tempDir, toolInstance.vmoptionsPath
        )
        VmOptionsManagerImpl(
          fileSystem = fileSystem,
          validator = VmOptionsValidator(fileSystem)
        ).apply {
          val vmoptions = createEditor(vmoptionsPath)
          vmoptions.applyVmOptionsStrings(LegacyVmOptionsEditor.fromString(additionalVmoptionsContent).options)
          vmoptions.removeOptionsByPrefix("-agentlib")
          validateAndSave(vmoptionsPath, vmoptions, IntelliJPlatformData())
        }
        result
      } else {
        command
      }
    }
  }

  override fun cleanupInstallStep(step: AdditionalInstallStep, logsDir: Path) {
    val logFile = logsDir.resolve("idea.log")
    Logger.info("${logFile.name} contents (logged in the debug level):")
    if (fileSystem.exists(logFile)) {
      fileSystem.source(logFile).buffer().use { bufferedSource ->
        while (true) {
          // The file is read as UTF-8 one line at a time until end of file, and use closes the
          // source afterwards.
          val line = bufferedSource.readUtf8Line() ?: break
          Logger.debug("${step.id} idea.log: ${line.trim()}")
        }
      }
    }
    Logger.info("${logFile.name} end contents")
  }

  /**
   * Determines the vmoptions file path used by the IntelliJ installer.
   *
   * 1. Look through additional environment variables and return whatever [env_idea_vmoptions_file] contains.
   * 2. Otherwise, generate a new temp file and:
   *      - copy the original one if we know about it from [channelVmOptionsPath]
   *      - point the installer to it via [EnvPropertiesAccessWrapper.vmoptionsEnvironmentVariable] and [env_idea_vmoptions_file]
   */
  private fun <
      Wrapped,
      Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper>
      > Wrapper.withVmoptionsPath(
    fileSystem: FileSystem,
    tempDir: Path,
    channelVmOptionsPath: Path?,
  ): Pair<Wrapped, Path> = run {
    // A path already present in the environment wins: nothing is copied, no variable is added, and
    // flush returns the wrapped value as it was.
    val envIdeaVmoptionFile = additionalEnvironmentVariables[env_idea_vmoptions_file]
    if (envIdeaVmoptionFile != null) {
      return flush() to envIdeaVmoptionFile.toPath()
    }
    val tempVmoptionsPath = tempDir.resolve(generateVmOptionsName("temp"))
    if (channelVmOptionsPath != null) {
      // If the channel file is missing, nothing is copied, and the editor is given a path that may
      // not exist yet.
      if (fileSystem.exists(channelVmOptionsPath)) {
        fileSystem.copy(channelVmOptionsPath, tempVmoptionsPath)
      }
    }
    val environmentVariable = vmoptionsEnvironmentVariable
    if (environmentVariable != null) {
      // If the step names a vmoptions variable, for example X, then both X and
      // env_idea_vmoptions_file end up pointing at the same temp file path.
      this + (environmentVariable to tempVmoptionsPath.toString())
    } else {
      this
    }.let {
      it + (env_idea_vmoptions_file to tempVmoptionsPath.toString())
    }.let {
      it.flush() to tempVmoptionsPath
    }
  }

  private fun resolveIntellijDataDirectory(defaults: DefaultConfigDirectories?, editor: VmOptionsEditor, name: String): Path? {
    // An explicit system property takes precedence and is returned without an existence check.
    editor.getSystemProperty(name)?.let { return it.value.toPath() }
    if (defaults != null) {
      val result = defaults.getDefaultDirectory(name)
      // A default directory is used only if it exists. Otherwise the method returns null, which
      // the caller reports as an error.
      if (result.exists()) {
        return result.toOkioPath()
      }
    }
    return null
  }

}
