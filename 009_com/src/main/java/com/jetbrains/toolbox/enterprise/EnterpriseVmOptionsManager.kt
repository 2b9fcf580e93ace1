/*
 * Writes enterprise entries into a tool's vmoptions file. One pair of methods sets and removes
 * three fixed system properties holding the tool id, the config path and the running application's
 * path. The other method applies server-supplied options from a ToolV2 and saves the file. It then
 * records, on copies of the channel's enterprise and IntelliJ extensions, which server options are
 * present in the file and the resulting Xmx value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsManager(private val vmOptionsManager: VmOptionsManager) {
  
  companion object {
    private const val TBE_APP_TYPE_PROPERTY_NAME = "jetbrains.tbe.appType"
    private const val TBE_TRUST_ROOT_PROPERTY_NAME = "jetbrains.tbe.trust"
    private const val TBE_AUTH_PROPERTY_NAME = "jetbrains.tbe.auth"
  }
  
  /**
   * Does nothing when the tool has no vmoptions path; otherwise it sets, validates and saves the
   * properties in one pass.
   */
  fun setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return
    val intellijPlatform = IntelliJPlatformData()
    
    vmOptionsManager.createEditor(vmOptionsPath).apply {
      setPredefinedVmOptions(toolInstance, configPath)
      vmOptionsManager.validateAndSave(vmOptionsPath, this, intellijPlatform)
    }
  }
  
  private fun VmOptionsEditor.setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
    setSystemProperty(TBE_APP_TYPE_PROPERTY_NAME, toolInstance.tool.toolId)
    setSystemProperty(TBE_TRUST_ROOT_PROPERTY_NAME, configPath.toString())
    
    // The auth property gets the path this application is launched from, and on Linux a non-blank
    // APPIMAGE variable takes precedence over the executable.
    val appPath = when (OS.type) {
      OS.Type.Linux -> {
        // An AppImage build points to the image file instead of the unpacked executable
        val appImageVariable = System.getenv("APPIMAGE")
        if (appImageVariable.isNullOrBlank()) com.jetbrains.toolbox.OS.getApplicationExecutable().absolutePath else appImageVariable
      }
      OS.Type.Windows, OS.Type.Mac -> com.jetbrains.toolbox.OS.getApplicationExecutable().absolutePath
    }
    setSystemProperty(TBE_AUTH_PROPERTY_NAME, appPath)
  }
  
  /**
   * Returns the instance untouched when there are no server options, nothing new to apply or no
   * vmoptions path; only the final branch writes the file and returns an updated copy.
   */
  fun updateVmOptionsIfRequired(toolInstance: ToolInstance, options: ToolV2?): ToolInstance {
    val vmOptions = options?.vmOptions
    if (vmOptions == null) {
      Logger.debug("No custom vmOptions for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
      return toolInstance
    }
    
    val oldEnterpriseVmOptions = toolInstance.channel.enterprise?.enterpriseVmOptions.orEmpty()
    // An option is skipped if it was already recorded last time and is not forced. So an unforced
    // option is applied once, while a forced one is reapplied on every call.
    val optionsToApply = vmOptions.vmOptionsToAdd.filterNot { !it.forced && oldEnterpriseVmOptions.contains(it) }
    
    if (optionsToApply.isEmpty()) {
      Logger.info("There are no options to apply for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
      return toolInstance
    }
    
    val vmOptionFile = toolInstance.vmoptionsPath
    if (vmOptionFile == null) {
      Logger.warn("VM options file location can not be determined for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
      return toolInstance
    }
    
    val currentVmOptions = vmOptionsManager.createEditor(vmOptionFile)
    
    optionsToApply.forEach loop@{ item ->
      val vmOption = VmOption.createVmOption(item.value)
      // An unforced Xmx never lowers the heap: if the file already holds a larger Xmx than the one
      // offered, the file's value stays.
      if (vmOption is VmOption.Xmx && currentVmOptions.getXmx()?.let { it > vmOption } == true && !item.forced) {
        return@loop
      }
      
      currentVmOptions.applyVmOption(vmOption)
    }
    
    vmOptionsManager.validateAndSave(vmOptionFile, currentVmOptions, IntelliJPlatformData())
    
    // Options count as applied only if their value string appears among the editor's options after
    // saving, so a skipped Xmx is not reported.
    val existingVmOptions = currentVmOptions.getOptions().map { it.toString() }.toSet()
    val enterpriseOptionsToApply = optionsToApply.filterTo(mutableListOf()) { it.value in existingVmOptions }.toList()
    // Unlike the logged list, this covers every server option found in the file, including ones
    // applied earlier, and becomes the record the filter above checks next time.
    val allEnterpriseOptions = vmOptions.vmOptionsToAdd.filterTo(mutableListOf()) { it.value in existingVmOptions }
    
    Logger.info("Applied the following options $enterpriseOptionsToApply for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
    
    val enterpriseChannel = toolInstance.channel.copy(
      extensions = toolInstance.channel.extensions.map {
        if (it is EnterpriseChannelExtension) it.copy(enterpriseVmOptions = allEnterpriseOptions) else it
      }
    )
    val newChannel = enterpriseChannel.copy(
      extensions = enterpriseChannel.extensions.map {
        // The IntelliJ extension's xmx follows the file's current Xmx, and becomes null when the
        // file has none.
        if (it is IntelliJChannelExtension) it.copy(xmx = currentVmOptions.getXmx()?.value) else it
      }
    )
    return toolInstance.copy(channel = newChannel)
  }
  
  /**
   * Undoes setPredefinedVmOptions by removing the same three properties, and does nothing when
   * there is no vmoptions path.
   */
  fun removePredefinedVmOptions(toolInstance: ToolInstance) {
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return
    vmOptionsManager.edit(vmOptionsPath) {
      removeSystemProperty(TBE_APP_TYPE_PROPERTY_NAME)
      removeSystemProperty(TBE_TRUST_ROOT_PROPERTY_NAME)
      removeSystemProperty(TBE_AUTH_PROPERTY_NAME)
    }
  }
}
