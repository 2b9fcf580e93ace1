/*
 * Chooses the enterprise machine configuration when the object is built and exposes it as a state
 * flow. The admin-level file is read first, and snapshot builds can override it from the
 * environment. The user-level file is read only when no admin config was found. A config accepted
 * from a link replaces the flow value at once and is then written to the user file, unless an
 * admin config is present. Leaving the organization deletes the user file and clears the flow, and
 * configPath reports which file backs the current value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.security.cert.X509Certificate
import kotlin.coroutines.CoroutineContext
import kotlin.io.writeBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseConfigManagerImpl: EnterpriseConfigManager {
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the IO dispatcher
     * suits the file work.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    /**
     * Null means no configuration is in effect; the initial value is set once in init.
     */
    private val _solidConfig: MutableStateFlow<TbeMachineConfig?>

    /**
     * Each read wraps the same mutable flow in a read-only view, so collectors see every later
     * assignment.
     */
    override val solidConfig: StateFlow<TbeMachineConfig?>
        get() = _solidConfig.asStateFlow()

    /**
     * Set only at construction, so later file writes or deletes never change which level this
     * reports.
     */
    val hasAdminLevelConfig: Boolean

    init {
        val adminConfig = tryReadAdminConfig()
        // The user file is not even read when an admin config exists, so the admin level always
        // wins.
        val userConfig = if (adminConfig != null) null else tryReadUserConfig()

        _solidConfig = MutableStateFlow(adminConfig ?: userConfig)
        hasAdminLevelConfig = adminConfig != null
    }

    private fun tryReadAdminConfig(): TbeMachineConfig? {
        // The environment override is checked before the admin file, so it wins even if that file
        // exists; a blank value is ignored.
        if (Build.isSNAPSHOT) {
            // in snapshot builds an endpoint from the environment takes the place of the admin config
            System.getenv(STRINGS[4])?.takeIf { it.isNotBlank() }?.let {
                Logger.error(STRINGS[7])
                // Returned as the admin config, so hasAdminLevelConfig becomes true and link
                // configs are refused.
                return object : TbeMachineConfig {
                    override val companyName: String = decode("", 27, DEBUG_CONFIG_MASKS, 0x65)

                    override val companyLogoUrl: String? = null

                    override val tbeServerUrl = it

                    override val httpsTrustStore = emptyList<X509Certificate>()

                }
            }
        }
        if (!adminConfigPath.exists()) return null

        Logger.info("${STRINGS[13]}$adminConfigPath")
        if (!adminConfigPath.canRead()) {
            Logger.warn("${STRINGS[8]}$adminConfigPath${STRINGS[12]}")
            return null
        }
        // A writable admin file only produces a warning; it is still read.
        if (adminConfigPath.canWrite()) {
            Logger.warn("${STRINGS[6]}$adminConfigPath${STRINGS[11]}")
        }
        return tryReadConfigFromFile(adminConfigPath)?.also {
            Logger.info("${STRINGS[20]}$adminConfigPath")
        }
    }

    private fun tryReadUserConfig(): TbeMachineConfig? {
        if (!userConfigPath.exists()) return null
        Logger.info("${STRINGS[18]}$userConfigPath")
        if (!userConfigPath.canRead()) {
            Logger.warn("${STRINGS[21]}$userConfigPath${STRINGS[5]}")
            return null
        }
        return tryReadConfigFromFile(userConfigPath)?.also {
            Logger.info("${STRINGS[16]}$userConfigPath")
        }
    }

    /**
     * Any parse exception becomes null, so a corrupt file behaves like a missing one apart from
     * the warning.
     */
    private fun tryReadConfigFromFile(file: File): TbeMachineConfig? = try {
        TbeMachineConfigFactory.fromConfigLocation(file.toPath())
    } catch (e: Exception) {
        Logger.warn("${STRINGS[9]}$file")
        null
    }

    override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
        if (hasAdminLevelConfig) {
            Logger.warn("${STRINGS[2]}$adminConfigPath")
            return
        }

        Logger.info(STRINGS[10])

        // switch to using the new config immediately
        _solidConfig.value = newConfig.config

        // The new value is already in effect, so on an existing read-only file it lasts for this
        // run but is not persisted.
        if (userConfigPath.exists() && !userConfigPath.canWrite()) {
            Logger.error("${STRINGS[19]}$userConfigPath${STRINGS[3]}")
            return
        }

        // persist the config
        coroutineScope {
            launch(Dispatchers.IO) {
                userConfigPath.writeBytes(newConfig.rawBytes)
            }
        }
    }

    override suspend fun leaveOrganization() {
        val marker = EnterpriseApplicationHandler.markerValue()
        if (hasAdminLevelConfig) {
            Logger.error("${STRINGS[15]}$adminConfigPath")
            // an admin-level config stops here unless the marker is set
            if (marker == null) return
        }

        Logger.info("${STRINGS[0]}${solidConfig.value?.tbeServerUrl}")
        userConfigPath.delete()
        _solidConfig.value = null
    }

    override val configPath: File?
        get() = if (solidConfig.value == null) null else if (hasAdminLevelConfig) adminConfigPath else userConfigPath

    companion object {
        /**
         * Masks are indexed modulo 7, so each mask array needs seven entries.
         */
        private val STRING_MASKS = intArrayOf(119, 81, 51, 104, 125, 65, 59)
        private val DEBUG_CONFIG_MASKS = intArrayOf(35, 120, 39, 121, 83, 49, 101)

        // encoded strings: each segment is a run of chunks, every chunk after the first is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(22)
            var count = 0
            // The two segments together must yield exactly 22 chunks to fill the table.
            for ((data, firstLength, key) in listOf(Triple("", 21, 122), Triple("", 40, 117))) {
                var length = firstLength
                var position = 0
                while (true) {
                    strings[count++] = decode(data.substring(position, position + length), key, STRING_MASKS, 0x3b)
                    position += length
                    if (position >= data.length) break
                    // The character after each chunk gives the next chunk's length; a code of 5
                    // means the next five characters form one string.
                    length = data[position].code
                    position++
                }
            }
            strings as Array<String>
        }

        private fun decode(text: String, key: Int, masks: IntArray, singleCharMask: Int): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (index in chars.indices) {
                // Each char is XORed with key xor masks[index % 7], so index 9 uses masks[2].
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * The admin file lives under the system app-data directory and the user file under the
         * local app-data directory.
         */
        private val adminConfigPath = div(StandardPaths.systemAppDataFile, STRINGS[1])
        @JvmStatic
        internal val userConfigPath = div(StandardPaths.appLocalDataLocationFile, STRINGS[17])
    }

}
