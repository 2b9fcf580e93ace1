/*
 * Deploys a Toolbox Agent into a Docker container and starts it, returning how to reach it.
 * startAgent inspects the container image to choose a matching JBR, starts the container and works
 * out a cache directory. It then downloads the JBR archive on the host, unpacks it into that
 * directory and launches the agent jar with the unpacked java. The agent's console output is read
 * until it prints its connection details. The companion helpers map the image's OS and
 * architecture onto the names used to look up the JBR.
 */
package com.jetbrains.toolbox.devcontainers.agent.deployer

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.app.ssh.util.InputStreamRepeatableFlow
import com.jetbrains.toolbox.devcontainers.docker.extractTarArchiveToContainer
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.homeDirectory
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.util.Locale
import kotlin.time.Duration.Companion.seconds

class DockerToolboxAgentDeployer(
    private val dockerEngine: DockerEngine,
    private val agentDistributionProvider: ToolboxAgentDistributionProvider,
    private val jbrDistributionProvider: JbrDistributionProvider,
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem
) {
    /**
     * Only a local snapshot distribution leads to a running agent. An unavailable distribution
     * throws. A run whose output never yields a result line reaches the final error.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun startAgent(
        containerId: String,
        deploymentSettings: DeploymentSettings,
        forcefulDeploy: Boolean
    ): RunningAgentData {
        val toolboxAgent = agentDistributionProvider.get()

        val containerInspectRecord = dockerEngine.inspectContainer(containerId)
        // The OS and architecture come from the image record rather than the container record, so
        // the container record is used only to find its image.
        val containerImageInspectRecord = dockerEngine.inspectImage(containerInspectRecord.image)

        val containerOs = containerImageInspectRecord.os
        val containerArchitecture = containerImageInspectRecord.architecture

        Logger.info("Docker container OS: $containerOs, architecture: $containerArchitecture")

        val supportedOs = containerOs.asSupportedOs()
        val architecture = normalizeArchitecture(containerArchitecture)
        // Enum names are used as written, so an image reporting "linux" and "arm64" produces
        // "Linux_aarch64". That string must equal a JBR distribution's systemAndArch exactly.
        val systemAndArch = "${supportedOs}_${architecture}"

        Logger.info("Using $systemAndArch to download JBR for $containerId")

        val (_, jbrUrl, jbrSha256) =
            jbrDistributionProvider.getJbrDistributions().find { it.systemAndArch == systemAndArch } ?: error(
                "Combination of $supportedOs and $architecture is not supported"
            )

        Logger.info("JBR download url: $jbrUrl")

        // The container is started before the home directory lookup and every exec below, since
        // those commands run inside it.
        dockerEngine.startContainer(containerId)

        val homeDirectory = homeDirectory(dockerEngine, containerId)

        Logger.info("Home directory for the user in $containerId: ${homeDirectory ?: "<unable to determine>"}")

        // An override is used verbatim, with no OS-specific layout applied to it.
        val cacheDir = deploymentSettings.tbcliLocationOverride.let { locationOverride ->
            if (locationOverride != null) {
                Logger.info("Toolbox Agent cache directory overridden to $locationOverride")
            }
            locationOverride ?: getCacheDir(homeDirectory, supportedOs)
        }

        Logger.info("Ensure cache directory $cacheDir exists in the container")
        ensureDirectoryExistsInContainer(containerId, cacheDir)

        val jbrPathInContainer = downloadAndExtractJbrToContainer(
            containerId = containerId,
            url = jbrUrl,
            sha256 = jbrSha256,
            targetPath = cacheDir
        )

        when (toolboxAgent) {
            is ToolboxAgentDistribution.Available -> {
                Logger.info("Toolbox Agent: version = ${toolboxAgent.build}, sha256 = (${toolboxAgent.sha256})")

                when (val src = toolboxAgent.source) {
                    is ToolboxAgentSource.Downloadable -> {
                        src.url.toString()
                        TODO("We need to download the Toolbox Client anyway")
                    }

                    is ToolboxAgentSource.LocalSnapshot -> {
                        // The CLI path comes from prepareCliBlock, while the hash is the
                        // distribution's own sha256 paired alongside it.
                        val (toolboxCliPath, toolboxCliHash) = coroutineScope {
                            prepareCliBlock(src, containerId, cacheDir, toolboxAgent.build)
                        } to toolboxAgent.sha256

                        val javaPath = "$jbrPathInContainer/bin/java"

                        val command = buildList {
                            add(javaPath)
                            add("-Dfile.encoding=UTF-8")
                            addAll(listOf("-jar", toolboxCliPath))
                            add("agent-proxy")
                            if (forcefulDeploy) {
                                add("--force-deploy")
                            }
                        }

                        delay(2.seconds)

                        val env = mapOf(
                            "TB_JAVA_PATH" to javaPath,
                            "TB_CLI_PATH" to toolboxCliPath,
                            "TB_CLI_HASH" to toolboxCliHash,
                        )
                        // The working directory is the cache directory. The env entries pass the
                        // chosen java, CLI jar and hash to the agent-proxy process.
                        val process = dockerEngine.exec(containerId, command, cacheDir, env, true)

                        // Output is read in order until the first line with the result prefix.
                        // firstOrNull yields null if the stream ends without one, which leads to
                        // the final error.
                        val deployReader = InputStreamRepeatableFlow("$containerId deploy reader", process.inputStream)
                        // The agent reports its connection details on a line prefixed with "~RESULT: "
                        val consoleResult = deployReader.flow.firstOrNull { it.startsWith("~RESULT: ") }

                        val consoleConnectionDetails = consoleResult
                            ?.removePrefix("~RESULT: ")
                            ?.let { Json.decodeFromString<ConnectionDetails>(it) }

                        if (consoleConnectionDetails != null) {
                            // Only a TCP listener is accepted. Any other ListenOn variant throws
                            // even though details were received.
                            val listenOn = (consoleConnectionDetails.listenOn as? ListenOn.Tcp)
                                ?: error("Toolbox Agent doesn't listen on TCP port")
                            return RunningAgentData(toolboxCliHash, consoleConnectionDetails.authToken, listenOn.port)
                        }

                    }
                }
            }

            is ToolboxAgentDistribution.Unavailable -> {
                error("Toolbox agent ${toolboxAgent.build} is unavailable")
            }
        }

        // This is reached when the LocalSnapshot branch finished reading output without finding a
        // result line.
        error("Failed to get connection details from Docker container")
    }

    /**
     * Returns the directory inside the container where the JBR root ends up. The file is cached on
     * the host under a name derived from the hash and URL.
     */
    private suspend fun downloadAndExtractJbrToContainer(
        containerId: String, url: String, sha256: String, targetPath: String
    ): String {
        // The sha256 must have at least 10 characters, or substring throws. For example, sha256
        // "abcdef0123..." with a URL ending "/jbr.tar.gz" gives "abcdef0123-jbr.tar.gz".
        val fileName = "${sha256.substring(0, 10)}-${url.substringAfterLast('/')}"
        val downloadPath = downloadManager.downloadDirectory.resolve(fileName)
        Logger.info("Request to download $url ($sha256) to $downloadPath")
        DeployUtil.downloadFile(fileSystem, downloadManager, url, sha256, downloadPath)

        extractTarArchiveToContainer(downloadPath.toNioPath(), dockerEngine, containerId, targetPath)

        // This assumes the archive's top-level directory is named like the file minus ".tar.gz".
        // So ".../jbr.tar.gz" extracted into "/tmp" returns "/tmp/jbr".
        val rootEntryName = url.substringAfterLast('/').removeSuffix(".tar.gz")

        return "$targetPath/$rootEntryName"
    }

    /**
     * Using "mkdir -p" means an existing directory or missing parents do not fail the command, so
     * repeat deployments reuse the same path. waitFor blocks, hence the IO dispatcher.
     */
    private suspend fun ensureDirectoryExistsInContainer(containerId: String, path: String) {
        withContext(Dispatchers.IO) {
            val process = dockerEngine.exec(containerId, listOf("mkdir", "-p", path))
            process.waitFor()
        }
    }

    private enum class SupportedOs {
        Linux, Darwin,
    }

    companion object {
        /**
         * The match ignores case, so "Linux" and "LINUX" both map to Linux. Any other value, such
         * as "windows", throws.
         */
        private fun String.asSupportedOs() = when (lowercase()) {
            "linux" -> {
                SupportedOs.Linux
            }
            "darwin" -> {
                SupportedOs.Darwin
            }
            else -> {
                error("Unsupported OS: $this")
            }
        }

        /**
         * Only "arm64" is renamed, to "aarch64". Other values are just lowercased, so "AMD64"
         * becomes "amd64".
         */
        private fun normalizeArchitecture(architecture: String) = architecture.lowercase(Locale.getDefault()).let {
            if (it == "arm64") "aarch64" else it
        }

        /**
         * When the home directory could not be determined, "/tmp" is used for both OSes.
         */
        private fun getCacheDir(home: String?, os: SupportedOs) = if (home != null) {
            when (os) {
                SupportedOs.Linux -> "$home/.cache/JetBrains/Toolbox-CLI-dist"
                SupportedOs.Darwin -> "$home/Library/Caches/JetBrains/Toolbox-CLI-dist"
            }
        } else {
            "/tmp"
        }
    }
}
