package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageFormat
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Launches the application represented by [app] service.
 *
 * @param app The [ToolboxItem] instance representing the app to be launched.
 * @param elevationResolver Provides the settings that decide whether the app runs elevated.
 */
class AppLauncher(
  private val app: ToolboxItem,
  private val elevationResolver: ChannelSettings
) {


  // Holds the decoded string constants.
  @Suppress("UNCHECKED_CAST")
  private companion object {
    val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(30)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = '5'.code
      var key = 59
      var secondBlock = false
      var index = -1
      // Two blocks of length-prefixed chunks, each decoded with its own key
      while (true) {
        index++
        decoded[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
          chunkLength = encoded[index].code
        } else if (!secondBlock) {
          secondBlock = true
          encoded = ""
          length = encoded.length
          chunkLength = '\u0002'.code
          key = 16
          index = -1
        } else {
          break
        }
      }
      strings = decoded as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Single-character chunks carry an extra mask
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x66).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 125
          1 -> 109
          2 -> 11
          3 -> 17
          4 -> 90
          5 -> 35
          else -> 102
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }


  /**
   * Launches the application represented by [app] service.
   *
   * @param arguments The list of arguments to be passed to the app.
   * @param wait Whether the launch should wait for the app to finish before returning.
   * @param background Whether the app should be launched in the background.
   * @param additionalEnvironment The additional environment variables to be set for the app.
   */
  fun launch(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {

    Logger.info("${strings[4]}${app.item}${strings[2]}${app.path}${strings[28]}${app.item.versionName}")


    if (environment.isMac) {
      // For mac we should try to launch from installed location first
      // if it's not possible, we should fall back to cached item package info
      try {
        launchInstalled(arguments, wait, background, additionalEnvironment)
        return
      } catch (e: Throwable) {
        Logger.info("${strings[24]}${app.name}${strings[29]}${e.message}")
      }
    }

    val packageInfo = app.item.packageInfo

    // Try to use run path from metadata first
    val runPath = packageInfo.executablePath
    if(runPath != ""){
      launchExecutable(runPath, arguments, wait, additionalEnvironment)
      return
    }

    when (packageInfo.format) {
      PackageFormat.Dmg -> {
        launchInstalled(arguments, wait, background, additionalEnvironment)
          return
      }

      PackageFormat.Run, PackageFormat.Copy -> {
        launchFromDirectory(arguments, wait, additionalEnvironment)
        return
      }
      else -> {
        Logger.c("${strings[0]}${packageInfo.fileName}")
        abort("${strings[10]}${packageInfo.format}${strings[21]}")
      }
    }
  }

  /**
   * Launches the application without any arguments.
   */
  fun launchWithoutArguments() = launch(emptyList())

  /**
   * Opens a project in the application represented by [app] service.
   *
   * @param projectPath The path to the project to be opened.
   * @throws Exception if the project is not found.
   */
  fun openProject(projectPath: String) {
    if (!File(projectPath).exists())
      throw Exception("${strings[15]}$projectPath")

    launch(listOf(projectPath))
  }

  /**
   * Opens a URL using the application represented by [app] service.
   *
   * @param url The URL to be opened.
   */
  fun openUrl(url: String) {
    launch(listOf(url))
  }

  private fun launchInstalled(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
    if (!environment.isMac) {
      abort(strings[8])
    }

    val applicationRoot = File(app.path)
    if (!applicationRoot.exists()) {
      abort(strings[9] + applicationRoot.canonicalPath)
    }

    val appRoot = if (app.item.packageInfo.isFlattened) {
      applicationRoot.findSingleFile()
    } else if(!applicationRoot.canonicalPath.endsWith(strings[1])) {
      abort("${strings[18]}${applicationRoot.canonicalPath}")
    } else {
      applicationRoot
    }

    Logger.a(strings[14] + appRoot)

    if(background) {
      val bgExecutable = ExecutableLocator.findExecutable(app.name)
      if (bgExecutable != null) {
        startProcess(bgExecutable, if (arguments.isNotEmpty()) app.item.packageInfo.arguments + arguments else emptyList(), wait, additionalEnvironment)
        return
      }
    }

    // use executable path from metadata
    if (app.item.packageInfo.executablePath.isNotEmpty()) {
      // Try to use location override but fall back to the located executable
      var executablePath: File? = app.name.resolveEnvOverride(app.item.packageInfo.executablePath)
      if(!executablePath.exists()) {
        executablePath = ExecutableLocator.findExecutable(app.name)
      }

      if (executablePath != null) {
        // launch the actual process
        startProcess(executablePath, app.item.packageInfo.arguments + arguments, wait, additionalEnvironment)
        return
      }
    }

    // If the executable is not found, start the app bundle, the system should figure out how to launch the app from the .app folder
    val commands = mutableListOf(strings[5], appRoot.canonicalPath)
    if (arguments.isNotEmpty()) {
      commands.add(strings[17])
      commands.addAll(app.item.packageInfo.arguments)
      commands.addAll(arguments)
    }

    startProcess(File(strings[19]), commands, wait, additionalEnvironment)
  }

  /**
   * Resolves the executable from packageInfo
   *
   * @param execPath relative path from [app] installation path to the executable.
   * @param arguments The list of arguments to be passed to the app.
   * @param wait Whether the launch should wait for the app to finish before returning
   */
  private fun launchExecutable(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
    val executable = File(app.path).resolveWithinRoot(execPath)
    startProcess(executable, app.item.packageInfo.arguments + arguments, wait, additionalEnvironment)
  }


  /**
   * Launches the application from the specified directory.
   *
   * @param arguments The list of arguments to be passed to the app.
   * @param wait Whether the launch should wait for the app to finish before returning.
   * @param additionalEnvironment The additional environment variables to be set for the app.
   */
  private fun launchFromDirectory(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
    if (!environment.isWindows) {
      abort(strings[13])
    }

    val directory = File(app.path)
    if (!directory.exists()) {
      val message = strings[7] + directory.canonicalPath
      abort(message)
    }

    val files: Array<File>? =  directory.listFiles(ExtensionFileFilter)

    if (files?.size == 1) {
      val runnable = files.first()
      Logger.a(strings[6] + runnable)
      // launch the actual process
      startProcess(runnable, app.item.packageInfo.arguments + arguments, wait, additionalEnvironment)
    } else {
      val message = strings[12] + files?.joinToString(strings[20])
      Logger.a(message)
      abort(message)
    }

  }

  private fun startProcess(
    path: File,
    arguments: List<String>,
    wait: Boolean,
    additionalEnvironment: Map<String, String>
  ) {
    val cwd = path.parentFile

    if (wait) {
      ScriptRunner.instance.executeWithTimeout(path, arguments, cwd, additionalEnvironment)
    } else {
      val elevationMode = resolveRunLevel()
      ScriptRunner.instance.executeAs(path, arguments, cwd, additionalEnvironment, elevationMode)
    }
  }

  private fun resolveRunLevel(): ElevationMode {
    return when {
      app.requiresAdmin() -> ElevationMode.RunAsAdministrator
      else -> {
        val settings = elevationResolver.loadSettings(app)
        settings?.run {
          if (isElevated) {
            ElevationMode.RunAsAdministrator
          } else {
            ElevationMode.RunAsUser
          }
        } ?: run {
          ElevationMode.RunAsUser
        }
      }
    }
  }
}
