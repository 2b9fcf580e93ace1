/*
 * Deploys and starts a remote agent over one SSH process, finding out while it runs whether the
 * host behaves like a POSIX shell or like Windows PowerShell. startAgent builds the deploy
 * variables and the download URLs the remote may request for every OS and architecture pair.
 * deployEverything then starts the process; a reader coroutine parses its output for ~-prefixed
 * markers, while a polling loop decides when to resend the deploy script, report a failure or give
 * up. Both sides share the detected host type, a pending redeploy reason, the exit code and the
 * remote PID through atomics and Ref holders. Upload requests are served by handleDownloadRequest,
 * and a ~RESULTS line yields the connection details that end both loops. A timeout can flip the
 * host type and throw ShouldRedeployException, which startAgent answers with one retry.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.ssh.deploy.uploadFile
import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS as HostOS
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.openssh.SshException
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * expectedFreeDiskSpaceMB is handed to the remote script as min_free_mb. Files fetched for upload
 * are cached under downloadManager.downloadDirectory and read through fileSystem.
 */
class SshToolboxAgentDeployer(
    private val fileSystem: FileSystem,
    internal val agentDistributionProvider: AgentDistributionProvider,
    private val downloadManager: DownloadManager,
    private val expectedFreeDiskSpaceMB: Int = 200
) {
    /**
     * Runs deployEverything with state that is shared across attempts. On ShouldRedeployException
     * the deploy runs once more with the same variables, run script name and atomics, so a host
     * type flipped by the first attempt carries into the second. Only one retry is made, because
     * the second call sits outside the try. An SshException from the first attempt is rethrown as
     * ConnectionError.
     */
    suspend fun startAgent(
        sshConnection: SshConnection,
        deploymentSettings: DeploymentSettings,
        agentConnectionScope: CoroutineScope,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        environmentId: String,
        forcefulDeploy:Boolean
    ): RunningAgentData {
        descriptionState.value = EnvironmentDescription.General(notr(""))
        // The host's system is learned only while deploying, so the agent (without a runtime) and the runtime are offered for each.
        val platforms = HostOS.entries.flatMap { os -> Arch.entries.map { arch -> os to arch } }
        // Pairs each platform with its agent DistributionInfo, or with null.
        // deployErrorFromExitCode checks those nulls when it handles exit code 83.
        val agentDistributions = startAgentDistributions(platforms)
        // Ten random bytes give a 20-character hex name. Each startAgent call therefore gets a
        // fresh run script name, and both attempts reuse it.
        val runScriptName = Random.nextBytes(10).toHex() + ".bat"
        // agentBuild is the first build reported when walking the platforms in order. The runtime
        // list keeps only platforms that have a runtime distribution, each keyed by its platform
        // name, for example linux-x64.
        val (variablesToSet, possibleUrlsToDownload) = prepareVariablesToSet(
            forcefulDeploy,
            deploymentSettings,
            platforms.firstNotNullOfOrNull { (os, arch) -> agentDistributionProvider.getAgentBuild(os, arch) },
            agentDistributions,
            runScriptName,
            platforms.mapNotNull { (os, arch) -> agentDistributionProvider.getJreDistribution(os, arch)?.let { systemAndArch(os, arch) to it } }
        )
        // With no target set, the first attempt assumes a non-Windows host. Only
        // DeploymentTarget.WINDOWS starts the deploy as Windows.
        val deploymentTarget = deploymentSettings.deploymentTarget ?: DeploymentTarget.AUTO
        // Read and written by both the reader coroutine and the polling loop, and kept across the
        // retry.
        var isWindowsHost = AtomicBoolean(deploymentTarget == DeploymentTarget.WINDOWS)
        // A non-null value means a redeploy is pending. The reader skips output while it is set,
        // and the polling loop resends the script and then clears it.
        val shouldRedeployMessage = AtomicReference<String?>()
        // Int.MAX_VALUE means no exit code is known yet. The reader stores codes from ~EXIT lines,
        // or the provisional codes 83 and 84.
        val exitCode = AtomicInteger(Int.MAX_VALUE)
        // -1 means no ~PID line arrived. In that case the errors for codes 54 and 55 carry no kill
        // action.
        val mainInstancePid = AtomicLong(-1)
        // Set when a line is exactly "# ". Its only effect is to lengthen the polling loop's wait
        // from 4 to 10 seconds.
        var mayBePowershellCore = Ref.BooleanRef()
        try {
            val (command, connectionDetails) = deployEverything(
                deploymentSettings,
                isWindowsHost,
                sshConnection,
                agentConnectionScope,
                environmentId,
                deploymentTarget,
                shouldRedeployMessage,
                this,
                variablesToSet,
                mayBePowershellCore,
                exitCode,
                mainInstancePid,
                possibleUrlsToDownload,
                agentState,
                descriptionState,
                agentDistributions
            )
            return RunningAgentData(null, command, connectionDetails!!)
        } catch (sshConnectionRestart: ShouldRedeployException) {
            Logger.debug(sshConnectionRestart, "Restarting the deploy for environment: $environmentId")
            val (command, connectionDetails) = deployEverything(
                deploymentSettings,
                isWindowsHost,
                sshConnection,
                agentConnectionScope,
                environmentId,
                deploymentTarget,
                shouldRedeployMessage,
                this,
                variablesToSet,
                mayBePowershellCore,
                exitCode,
                mainInstancePid,
                possibleUrlsToDownload,
                agentState,
                descriptionState,
                agentDistributions
            )
            return RunningAgentData(null, command, connectionDetails!!)
        } catch (throwable: SshException) {
            throw ConnectionError.fromSshException(throwable)
        }
    }


    /**
     * Matches ESC followed by [ or ], an optional ?, any run of digits with optional semicolons
     * and one optional letter. Sequences such as ESC[2J or ESC[0;32m are therefore removed whole.
     */
    internal val windowsEscapeSequencesRegex =
        Regex("\u001B[\\[\\]]\\??([0-9]*;?)*[a-zA-Z]?", RegexOption.IGNORE_CASE)
    internal val windowsConhostCmdRegex = Regex(";[a-z]:\\\\[a-z0-9]+\\\\system32\\\\(?:cmd|conhost)\\.exe", RegexOption.IGNORE_CASE)

    // Windows-1252 chars under 32 are control characters
    private val WINDOWS_1252_WHITESPACE = 32

    /**
     * Keeps only the text after the first backspace, or the whole line if it has none. Console
     * title paths are removed before escape sequences, because on
     * "ESC]0;C:\Windows\system32\cmd.exe" the escape regex alone would take "ESC]0;C" and leave
     * ":\Windows\..." behind, which the path regex no longer matches. Finally every char below 32
     * is dropped, including a stray ESC, BEL or \r.
     */
    internal fun stripEscapeSequences(rawLine: String): String {
        return rawLine
            .substringAfter("\b")
            .replace(windowsConhostCmdRegex, "")
            .replace(windowsEscapeSequencesRegex, "")
            .filter { it.code >= WINDOWS_1252_WHITESPACE }
    }

    /**
     * Builds two maps. The first holds the variables that form the remote script's preamble. The
     * second maps every download URL the remote may later request to its expected sha256, which
     * handleDownloadRequest uses to reject unknown URLs. Platforms with no agent distribution add
     * nothing to either map.
     */
    private fun prepareVariablesToSet(
        forcefulDeploy:Boolean,
        deploymentSettings: DeploymentSettings,
        agentBuild: String?,
        agentDistributions: List<Pair<Pair<HostOS, Arch>, DistributionInfo?>>,
        runScriptName: String,
        jbrToDownload: List<Pair<String, DistributionInfo>> = emptyList()
    ): Pair<MutableMap<String, String>, MutableMap<String, String>> {

        val variablesToSet = mutableMapOf<String, String>()
        val possibleUrlsToDownload = mutableMapOf<String, String>()

        // choose agent regarding which distribution is available
        variablesToSet["forceful_deploy"] = forcefulDeploy.toString()

        // The build is passed even when no system has a distribution; a system without one gets no URL or sha256.
        variablesToSet["cli_version"] = agentBuild.orEmpty()
        for ((platform, agent) in agentDistributions) {
            if (agent == null) continue
            val url = agent.downloadUrl.toString()
            // agent variables are keyed by system and architecture, like the jbr ones below
            variablesToSet["cli_url_${systemAndArch(platform.first, platform.second)}"] = url
            variablesToSet["cli_sha256_${systemAndArch(platform.first, platform.second)}"] = agent.sha256
            // Equal URLs collapse into one entry, and the last sha256 written wins.
            possibleUrlsToDownload[url] = agent.sha256
        }
        // add java
        for ((systemAndArch, jbrInfo) in jbrToDownload) {
            val url = jbrInfo.downloadUrl.toString()
            // jbr variables are keyed by system and architecture
            variablesToSet["jbr_url_$systemAndArch"] = url
            // The runtime name is the file name without .tar.gz: for example,
            // .../jbr-21-linux-x64.tar.gz gives jbr-21-linux-x64. A URL with any other suffix
            // keeps its full file name.
            variablesToSet["jbr_name_$systemAndArch"] =
                url.substringAfterLast('/').removeSuffix(".tar.gz")
            variablesToSet["jbr_sha256_$systemAndArch"] = jbrInfo.sha256
            possibleUrlsToDownload[url] = jbrInfo.sha256
        }
        // cache_dir is always written, with the override when one is set and without it otherwise.
        deploymentSettings.tbcliLocationOverride?.let {
            Logger.info("Toolbox Agent cache directory overridden to $it")
            variablesToSet["cache_dir"] = it
        } ?: run {
            variablesToSet["cache_dir"] = ""
        }
        // deploy parameters
        variablesToSet["cli_path"] = ""
        variablesToSet["java_path"] = ""
        variablesToSet["min_free_mb"] = "$expectedFreeDiskSpaceMB"
        variablesToSet["cli_debug_port"] = ""
        variablesToSet["cli_debug_suspend"] = ""
        // Only used on windows.
        variablesToSet["run_script_name"] = runScriptName

        return Pair(variablesToSet, possibleUrlsToDownload)
    }

    /**
     * Serves one ~REQUEST UPLOAD from the remote. A file: URL listed in possibleUrlsToDownload is
     * uploaded straight from the local disk. Any other URL must also be listed there; it is first
     * fetched into the download cache under its sha256. An unlisted URL throws
     * IllegalStateException. After the upload, an acknowledgement is written to the process input.
     */
    internal suspend fun handleDownloadRequest(
        url: String,
        remotePath: String,
        possibleUrlsToDownload: MutableMap<String, String>,
        flow: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        sshConnection: SshConnection,
        command: SshProcess,
        isWindowsHost: Boolean
    ) {
        val started = Instant.now()

        val hostNewLine = getHostNewLine(isWindowsHost)
        Logger.info("Received request to upload file '$url' to '$remotePath'")
        // The remote end is asking us to upload tbcli archive or jbr archive
        val localFile = if (url.startsWith("file:") && possibleUrlsToDownload.containsKey(url)) {
            // transfer from local (a locally built agent)
            val agentPath = java.nio.file.Path.of(java.net.URI(url))
            val progress =  EnvironmentDescription.Progress(
                trl("Uploading Toolbox Agent…"),
                indeterminate = false
            ).also {
                descriptionState.value = it
            }
            uploadFile(
                agentPath,
                remotePath,
                progress.progressState,
                sshConnection,
                isWindowsHost,
                com.jetbrains.app.logger.Logger
            )
            descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
            agentPath
        } else {
            // The sha256 must have at least 10 characters, or the substring below throws.
            val sha256 = possibleUrlsToDownload[url] ?: throw IllegalStateException("Requested unknown URL: $url")

            // The cache name is the first 10 hash characters plus the URL's last segment. For
            // example, sha abcdef0123... with .../agent.tar.gz gives abcdef0123-agent.tar.gz, so
            // equal file names with different hashes do not collide.
            val localFile =
                downloadManager.downloadDirectory.resolve(sha256.substring(0, 10) + "-" + url.substringAfterLast('/'))

            DeployUtil.downloadFile(
                fileSystem,
                downloadManager,
                url,
                sha256,
                localFile,
            )

            // The progress state is created only after the download has finished, so it tracks the
            // SSH upload alone.
            val progress =  EnvironmentDescription.Progress(
                trl("Uploading Toolbox Agent…"),
                indeterminate = false
            ).also {
                descriptionState.value = it
            }

            uploadFile(
                localFile.toNioPath(),
                remotePath,
                progress.progressState,
                sshConnection,
                isWindowsHost,
                com.jetbrains.app.logger.Logger
            )

            descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
            localFile
        }
        Logger.info("Uploaded '$localFile' to $remotePath in ${Duration.between(started, Instant.now())}")

        // The URL is echoed back, and two host newlines follow it (\r\n on Windows), leaving an
        // empty line after the message.
        val ack = ("~END DOWNLOAD FILE $url$hostNewLine$hostNewLine").toByteArray()
        command.consumeInput(
            ack
        )
    }

    /**
     * Emits one name='value' line per variable, sorted by name for a stable order, then appends
     * the shared shell script body. A single quote inside a value is written as '\'' (close quote,
     * escaped quote, reopen). The value it's therefore becomes 'it'\''s', which the shell reads
     * back intact.
     */
    private fun prepareDeployScript(variablesToSet: MutableMap<String, String>): String {
        val deployScript = StringBuilder()
        variablesToSet.toList().sortedBy { it.first }.forEach {
            deployScript.append("${it.first}='${it.second.replace("'", "'\\''")}'\n")
        }
        deployScript.append(DeployScripts.deployShellScriptContent)
        deployScript.append('\n')
        return deployScript.toString()
    }

    /**
     * Types the deploy into an interactive shell. For Windows this is one line that starts Windows
     * PowerShell with the bootstrap one-liner. For other hosts the shell is replaced by /bin/sh
     * running the POSIX one-liner, followed by the printf-encoded script and an ~END BOOTSTRAP
     * line.
     */
    internal fun deployInInteractiveMod(
        isWindowsHost: Boolean,
        isCmd: Boolean,
        command: SshProcess,
        variablesToSet: MutableMap<String, String>
    ) {
        if (isWindowsHost) {
            val oneliner: String = DeployScripts.powershellBootstrapScriptOneliner
            // -EncodedCommand takes Base64 of UTF-16LE text, so the one-liner is encoded that way.
            // The Base64 output is plain ASCII, so reading it back as UTF-8 loses nothing.
            val encodedOneliner =
                String(Base64.getEncoder().encode(oneliner.toByteArray(Charsets.UTF_16LE)), Charsets.UTF_8)
            // cmd.exe needs %SystemRoot% and chains exit with &. PowerShell needs $env:SystemRoot,
            // the & call operator for the quoted path, and ; before exit. Both forms end with
            // \r\n.
            val cmd = if (isCmd)
                (("%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell.exe " +
                        "-NoProfile -NonInteractive -EncodedCommand \"" + encodedOneliner + "\" & exit\r\n"))
            else
                ("& \"\$env:SystemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe\" " +
                        "-NoProfile -NonInteractive -EncodedCommand " + encodedOneliner + "; exit\r\n")
            Logger.debug("Typing remote command: <<<$cmd>>>")
            command.consumeInput(
                cmd.toByteArray(Charsets.UTF_8)
            )
        } else {
            val deployScript = prepareDeployScript(variablesToSet)
            val deployScriptChars = encodeUtf8ToPrintfFormatChunked(deployScript)
            // exec replaces the login shell, so the rest of the input goes to the new /bin/sh
            // instead.
            val shellInput =
                "exec /bin/sh -c '" + DeployScripts.posixBootstrapScriptOneliner + "'\n" +
                        deployScriptChars + "\n" +
                        "~END BOOTSTRAP\n"
            Logger.debug("Using shell input:<<<$shellInput>>>")
            command.consumeInput(
                shellInput.toByteArray(Charsets.UTF_8)
            )
        }
    }

    /**
     * Writes the whole deploy script to the process input. On Windows this is PowerShell
     * assignments ($name = "value", in map order) followed by the PowerShell deploy script;
     * elsewhere it is the printf-encoded shell script. Either way the text ends with an ~END
     * BOOTSTRAP line in the host's line ending. The polling loop calls this each time a redeploy
     * is pending.
     */
    internal fun deployInCommandMode(
        isWindowsHost: Boolean,
        command: SshProcess,
        variablesToSet: MutableMap<String, String>
    ) {
        val hostNewLine = getHostNewLine(isWindowsHost)
        val deploy = (if (isWindowsHost) {
            variablesToSet.map { "\$${it.key} = \"${it.value}\"" }
                .joinToString(hostNewLine) + hostNewLine + DeployScripts.deployPowershellScriptContent
        } else {
            val deployScript = prepareDeployScript(variablesToSet)
            encodeUtf8ToPrintfFormatChunked(deployScript)
        }) + hostNewLine + "~END BOOTSTRAP" + hostNewLine
        command.consumeInput(
            deploy.toByteArray(Charsets.UTF_8)
        )
        Logger.debug("Successfully flushed deploy bootstrap script")
    }

    /**
     * Splits the script into pieces of 1000 characters and encodes each on its own line. Encoding
     * can grow a piece a lot: for example, 1000 spaces become 5000 characters.
     */
    private fun encodeUtf8ToPrintfFormatChunked(s: String): String {
        return s.chunked(1000).joinToString("\n") {
            encodeUtf8ToPrintfFormat(it)
        }
    }

    private fun getHostNewLine(isWindowsHost: Boolean) =
        if (isWindowsHost) {
            "\r\n"
        } else {
            "\n"
        }

    /**
     * Works on UTF-8 bytes, not chars. A non-ASCII char such as é (bytes C3 A9) therefore becomes
     * two escapes, \0303\0251.
     */
    private fun encodeUtf8ToPrintfFormat(s: String): String {
        val sb = StringBuilder()
        s.toByteArray(Charsets.UTF_8).forEach {
            appendByteAsPrintfFormat(it, sb)
        }
        return sb.toString()
    }

    /**
     * Only ASCII letters and digits pass through unchanged. Every other byte, punctuation and
     * newline included, is escaped.
     */
    private val ordinaryChars =
        (('a'..'z') + ('A'..'Z') + ('0'..'9')).map { it.toInt().toByte() }.toSet()

    /**
     * The and 0xff turns the signed byte into 0..255 before octal conversion, so byte -61 becomes
     * 195 and then \0303. The octal is padded to four digits, so a newline (10, octal 12) is
     * written as \0012.
     */
    private fun appendByteAsPrintfFormat(b: Byte, builder: StringBuilder) {
        if (ordinaryChars.contains(b)) {
            builder.append(b.toInt().toChar())
        } else {
            builder.append("\\")
            builder.append((b.toInt() and 0xff).toString(8).padStart(4, '0'))
        }
    }

    /**
     * Returns a ConnectionError for the first SshAgentConflict recorded on the process, or null.
     * The polling loop checks this before resending a deploy and before handling a timeout, so
     * such a conflict is reported instead of a generic deploy error.
     */
    internal fun errorFromProvider(sshProcess: SshProcess): Throwable? {
        val conflict = sshProcess.errors.value.filterIsInstance<SshError.SshAgentConflict>().firstOrNull()
        return conflict?.let { ConnectionError.SshAgentConflict(it.message) }
    }

    /**
     * Builds, but does not run, an action that force-kills the given remote PID with taskkill or
     * kill -KILL. It picks between them by the host type read when the action runs. The action
     * waits up to 10 seconds, logs the output and error text on a non-zero exit, and returns true
     * only for exit code 0.
     */
    private fun killToolboxAction(
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        pid: Long
    ): (suspend () -> Boolean) =
        {
            val cmd = if (isWindowsHost.get()) arrayOf(
                "taskkill.exe",
                "/F",
                "/PID $pid"
            ) else arrayOf("kill", "-KILL", pid.toString())
            val process = sshConnection.executeCommand(cmd, false, false, false)
            val toolboxKillExitCode = process.awaitOrKill(10.seconds)
            val output = process.getOutput().toList().joinToString("\n")
            val error = process.getErrorOutput().toList().joinToString("\n")
            if (toolboxKillExitCode != 0) {
                Logger.warn("Failed to kill Toolbox at PID '$pid'. Output: $output\n Error: $error")
            }
            toolboxKillExitCode == 0
        }

    /**
     * Maps a remote exit code to the DeployError that the polling loop throws; null and codes
     * without a case give SshDeployFailed. The reader records 83 while serving an upload and 84
     * after answering a chmod, so a deploy that stalls at those steps surfaces as a download or
     * launch error.
     */
    private fun deployErrorFromExitCode(
        mainInstancePid: AtomicLong,
        agentDistributions: List<Pair<Pair<HostOS, Arch>, DistributionInfo?>>,
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        exitCode: Int?
    ): DeployError {
        return when (exitCode) {
            82 -> DeployError.NoDiskSpace()
            // A distinct message is used only when no platform had an agent distribution at all.
            83 -> if (agentDistributions.all { it.second == null })
                DeployError.DownloadError(trl("Toolbox Agent distribution is not available"))
            else DeployError.DownloadError()

            84 -> DeployError.LaunchError("toolbox-cli")
            85 -> {
                DeployError.SelfCheckError()
            }

            87 -> DeployError.UnsupportedOSError()
            89 -> {
                DeployError.TarMissing()
            }

            88 -> {
                DeployError.UntarError()
            }

            // The required Java version is passed as the literal 21.
            86 -> DeployError.JavaIsMissingError(21.toString())
            54 -> {
                val pid = mainInstancePid.get()
                // Without a PID from a ~PID line there is nothing to kill, so the error offers no
                // action.
                val killAction = if (pid != -1L) {
                    killToolboxAction(isWindowsHost, sshConnection, pid)
                } else null
                DeployError.ToolboxAppRunning(killAction)
            }

            55 -> {
                val pid = mainInstancePid.get()
                // Same PID rule as for code 54.
                val killAction = if (pid != -1L) {
                    killToolboxAction(isWindowsHost, sshConnection, pid)
                } else null
                DeployError.MalformedCliResponse(killAction)
            }

            else -> {
                DeployError.SshDeployFailed()
            }
        }
    }

    /**
     * Runs one deploy attempt on a single SSH process and returns that process together with the
     * parsed details. A reader coroutine in agentConnectionScope consumes stdout, answers remote
     * requests and fills the shared state. Meanwhile the calling coroutine loops: it resends the
     * deploy when a redeploy is pending, throws a DeployError once an exit code is known, and
     * otherwise waits 4 or 10 seconds for the process to end. It returns after the reader stores
     * connection details, or when a scope stops being active, in which case the details may be
     * null.
     */
    private suspend fun deployEverything(
        deploymentSettings: DeploymentSettings,
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        agentConnectionScope: CoroutineScope,
        environmentId: String,
        deploymentTarget: DeploymentTarget,
        shouldRedeployMessage: AtomicReference<String?>,
        deployer: SshToolboxAgentDeployer,
        variablesToSet: MutableMap<String, String>,
        mayBePowershellCore: Ref.BooleanRef,
        exitCode: AtomicInteger,
        mainInstancePid: AtomicLong,
        possibleUrlsToDownload: MutableMap<String, String>,
        agentState: MutableStateFlow<AgentState>,
        descriptionState:MutableStateFlow<EnvironmentDescription>,
        agentDistributions: List<Pair<Pair<HostOS, Arch>, DistributionInfo?>>
    ): Pair<SshProcess, ConnectionDetails?> {
        var connectionDetails = Ref.ObjectRef<ConnectionDetails>()
        // An explicit useInteractiveSsh setting wins. Otherwise interactive mode follows the
        // current host type, so a retry after the host type was flipped also switches mode.
        val useInteractiveSshConnection = deploymentSettings.useInteractiveSsh
            ?: isWindowsHost.get()


        // An empty command opens an interactive login shell. Otherwise the POSIX one-liner runs
        // under /bin/sh -c inside single quotes. A pty is requested in both cases. When this
        // machine runs Windows, double quotes in the one-liner are doubled before the argument is
        // passed on.
        val command = sshConnection.executeCommand(
            (if (useInteractiveSshConnection) {
                arrayOf()
            } else {
                arrayOf(
                    "/bin/sh",
                    "-c",
                    if (OS.isWindows) {
                        "'${DeployScripts.posixBootstrapScriptOneliner.replace("\"", "\"\"")}'"
                    } else {
                        "'${DeployScripts.posixBootstrapScriptOneliner}'"
                    }
                )
            }),
            redirectStderrToStdout = false,
            allocateDynamicProxy = true,
            allocatePty = true
        )
        // The reader runs in agentConnectionScope, not in the coroutineScope below, so this
        // function can return without waiting for it. It stops at ~EXIT, at ~RESULTS, at the end
        // of output, on cancellation, or after a failed read while a redeploy reason is set.
        agentConnectionScope.launch {
            val stdout = command.getOutput().produceIn(this)
            though@ while (true) {
                if (!isActive) {
                    break
                }
                val line = try {
                    // A channel that closed normally ends the reader. One that closed with an
                    // error rethrows it here, so the catch below decides what happens.
                    stdout.receiveCatching().let { if (it.isClosed && it.exceptionOrNull() == null) break@though else it.getOrThrow() }
                } catch (e: Throwable) {
                    if (!isActive) {
                        break
                    }
                    // InputStream.read() throws on socket shutdown when the remote end closes abruptly
                    // (e.g. network disruption while we are waiting and idle-timeout).
                    // Only report when we're establishing connection to the agent (no connectionDetails yet).
                    // Otherwise this is routine shutdown or generic SSH error handled by `connectionDetails`.
                    if (connectionDetails.element == null &&
                        (e is IOException ||
                                e.cause?.let { it is IOException } == true ||
                                e is TimeoutCancellationException
                                )
                    ) {
                        shouldRedeployMessage.set(e.message)
                    }
                    // A failed read yields no line. With a redeploy pending the reader stops;
                    // otherwise it moves on to the next line.
                    null
                } ?: if (shouldRedeployMessage.get() != null) {
                    break@though
                } else {
                    continue@though
                }

                // A pending redeploy skips output until the main loop has resent the deployment.
                // Without this the reader would keep parsing output meant for the other host type.
                shouldRedeployMessage.get()?.let {
                    Logger.debug("Skipping output since '$it'")
                    continue@though
                }

                val lineNoEscapes = line
                    .let {
                        // Escape sequences are stripped only for a Windows host on a command-mode
                        // session. Interactive sessions are matched exactly as received.
                        if (isWindowsHost.get() && !useInteractiveSshConnection) {
                            stripEscapeSequences(it)
                        } else {
                            it
                        }
                    }

                Logger.debug("Got response line:\t<<<$lineNoEscapes>>>")
                if (!isActive) {
                    break@though
                }
                // A line starting with PS is taken as a PowerShell prompt. The first time this
                // switches the host type to Windows, it also sets a redeploy reason so the loop
                // resends the deploy as PowerShell. Later prompts change nothing.
                if (lineNoEscapes.startsWith("PS ") ||
                    (useInteractiveSshConnection && lineNoEscapes.run {
                        substringBefore('>', missingDelimiterValue = "")
                            .let { it.startsWith("PS ") && (it.endsWith("\\") || it.endsWith("/")) }
                    })
                ) {
                    if (isWindowsHost.compareAndSet(false, true)) {
                        Logger.debug("Detected Windows environment")
                        shouldRedeployMessage.set("Windows environment detected")
                    }

                } else if (lineNoEscapes == "# ") {
                    mayBePowershellCore.element = true
                } else if (lineNoEscapes.startsWith("[1]$ ")) {
                    // A "[1]$ " line marks the host as non-Windows without asking for a redeploy.
                    // A "[2]$ " line, handled below, marks it as Windows and does ask for one.
                    isWindowsHost.set(false)
                } else if (lineNoEscapes.matches(Regex("~PID (\\d+)"))) {
                    Logger.debug("Received main instance pid info: ${lineNoEscapes.removePrefix("~PID ")}")
                    // A digit run too long for a Long is stored as -1, the same as if no PID had
                    // arrived.
                    mainInstancePid.set(lineNoEscapes.removePrefix("~PID ").toLongOrNull() ?: -1L)
                } else if (lineNoEscapes.startsWith("[2]$ ")) {
                    shouldRedeployMessage.set("Stty received -icrlcr rather than icrlcr")
                    isWindowsHost.set(true)
                } else if (lineNoEscapes.startsWith("~END DOWNLOAD FILE ")) {
                    Logger.info("Remote ended receiving the file contents: ${lineNoEscapes.removePrefix("~END DOWNLOAD FILE ")}")
                }

                if (!isActive) {
                    break@though
                }

                when {
                    // The text after the first five characters (~EXIT) is the code. A non-numeric
                    // code leaves exitCode unchanged, but the reader stops either way.
                    lineNoEscapes.startsWith("~EXIT") -> {
                        Logger.info(
                            "Remote process finished execution IP: " + lineNoEscapes.drop(
                                5
                            )
                        )
                        lineNoEscapes.drop(5).trim().toIntOrNull()?.let { exitCode.set(it) }
                        break@though
                    }
                }
                if (!isActive) {
                    break@though
                }

                when {

                    // The URL is everything after the prefix, with trailing spaces removed. The
                    // upload runs inline on the reader, so no further output is parsed until
                    // handleDownloadRequest returns.
                    lineNoEscapes.startsWith("~REQUEST UPLOAD ") -> {
                        val url = lineNoEscapes.drop("~REQUEST UPLOAD ".length).trimEnd()

                        // Records 83 only if no code is set yet. From then on, the polling loop
                        // throws a download error once it sees this code, unless connection
                        // details or a pending redeploy come first.
                        exitCode.compareAndSet(Int.MAX_VALUE, 83)
                        agentState.emit(AgentState.RequestDetails {
                            null
                        })
                        // Every upload goes to ~/.toolbox-remote-agent/ on the remote.
                        deployer.handleDownloadRequest(
                            url = url,
                            remotePath = "~/.toolbox-remote-agent/",
                            possibleUrlsToDownload = possibleUrlsToDownload,
                            flow = agentState,
                            descriptionState = descriptionState,
                            sshConnection = sshConnection,
                            command = command,
                            isWindowsHost.get(),
                        )
                    }
                    lineNoEscapes.startsWith("~CHMOD TOOLBOX ") -> {
                        val cliPath = lineNoEscapes.removePrefix("~CHMOD TOOLBOX ")
                        // On Windows the reply is TRUE, and nothing is run. Elsewhere chmod +x
                        // runs as a separate SSH command with a 30 second limit, and the reply is
                        // true only for exit code 0. Windows gets upper case and other hosts lower
                        // case, each ending with \n.
                        val returnValue = if (isWindowsHost.get()) {
                            true.toString()
                        } else {
                            val process = sshConnection.executeCommand(
                                arrayOf("chmod", "+x", cliPath),
                                false, false, false
                            )
                            process.awaitOrKill(30.seconds) == 0
                        }
                        command.consumeInput(
                            ("${
                                if (isWindowsHost.get()) {
                                    returnValue.toString().uppercase()
                                } else {
                                    returnValue.toString().lowercase()
                                }
                            }\n").toByteArray(
                                Charsets.UTF_8
                            )
                        )
                        // Both chmod responses are needed in order to continue deploy.
                        exitCode.compareAndSet(Int.MAX_VALUE, 84)
                        agentState.emit(AgentState.RequestDetails {
                            null
                        })
                    }


                    // Parses "~RESULTS <port>,<token>,..." into connection details on 127.0.0.1.
                    // At least four fields are required, and only the first two are used: for
                    // example, "~RESULTS 5123,abc,/cfg,/run" gives port 5123 and token abc. A
                    // short line or a non-numeric port throws inside the reader coroutine.
                    lineNoEscapes.startsWith("~RESULTS ") -> {
                        val formatNotExpected = {
                            IllegalStateException(
                                "Expected connection details format is: <port>,<token>," +
                                        "<configDirectory>,<runtimeDirectory>[,<jwt>]. " +
                                        "But got $lineNoEscapes"
                            )
                        }
                        connectionDetails.element = lineNoEscapes.substring("~RESULTS ".length)
                            .split(',')
                            .let {
                                if (it.size < 4) {
                                    throw formatNotExpected()
                                } else {
                                    ConnectionDetails(
                                        rpcListenOn = ListenOn.Tcp("127.0.0.1", it[0].toIntOrNull() ?: throw formatNotExpected()),
                                        restListenOn = null,
                                        authToken = it[1]
                                    )
                                }
                            }

                        // The emitted lambda logs the details and returns the distributions paired
                        // with the deployment target.
                        agentState.emit(AgentState.RequestDetails {

                            Logger.info("Connection details: ${connectionDetails.element}")

                            agentDistributions to deploymentTarget
                        })

                        // Reading ends here. The polling loop returns on its next check of
                        // connectionDetails.
                        break@though
                    }
                }
                if (!isActive) {
                    break@though
                }

            }
        }

        // Polls until connection details arrive, an error is thrown or a scope stops. Each pass
        // re-reads the shared state in a fixed order: details first, then a pending redeploy, then
        // a known exit code, and only then does it wait.
        coroutineScope inner@{
            do {

                if (!isActive) {
                    break
                }
                // Computed on every pass, because the reader may flip the host type in between.
                val hostNewLine = getHostNewLine(isWindowsHost.get())
                when {
                    connectionDetails.element != null -> break
                    // Provider errors are checked first, so an agent conflict is reported instead
                    // of the script being resent. Clearing the reason afterwards lets the reader
                    // resume parsing output.
                    shouldRedeployMessage.get() != null -> {
                        var checkProviderErrors = deployer.errorFromProvider(command)
                        if (checkProviderErrors != null) {
                            throw checkProviderErrors
                        }
                        deployer.deployInCommandMode(
                            isWindowsHost.get(),
                            command,
                            variablesToSet
                        )
                        shouldRedeployMessage.set(null)
                    }

                    // The reader has set an exit code. The code is written back as ~EXIT followed
                    // by an empty line, then the mapped DeployError is thrown; for example, code
                    // 82 becomes NoDiskSpace.
                    exitCode.get() != Int.MAX_VALUE -> {
                        val exitCodeValue = exitCode.get()
                        val response = ("~EXIT $exitCodeValue${hostNewLine}" + hostNewLine).toByteArray()
                        Logger.warn(
                            "Failed to deploy: $exitCodeValue." +
                                    " EnvironmentId: $environmentId " +
                                    "SSH Connection: ${!command.isFinished} isActive: $isActive response: $response"
                        )

                        command.consumeInput(response)
                        throw deployErrorFromExitCode(
                            mainInstancePid,
                            agentDistributions,
                            isWindowsHost,
                            sshConnection,
                            exitCodeValue
                        )
                    }

                    else -> {
                        // Windows hosts, a possible PowerShell Core ("# ") and interactive
                        // sessions get 10 seconds per wait; all other cases get 4.
                        val timeToAwaitMilliseconds =
                            if (
                                isWindowsHost.get() || mayBePowershellCore.element ||
                                (deploymentSettings.useInteractiveSsh ?: false)
                            ) 10_000L else 4_000L

                        val isExited = withTimeoutOrNull(timeToAwaitMilliseconds) {
                            command.awaitFinished()
                        }
                        // If the process ended or details arrived, the next pass decides what
                        // happens; this is not yet treated as a timeout.
                        if (isExited != null || connectionDetails.element != null) {
                            // exit value is ready
                            continue
                        }

                        when {
                            exitCode.get() != Int.MAX_VALUE -> {
                                val exitCodeValue = exitCode.get()
                                val response = "~EXIT $exitCodeValue$hostNewLine$hostNewLine"
                                Logger.warn(
                                    "Failed to deploy: $exitCodeValue." +
                                            " EnvironmentId: $environmentId " +
                                            "SSH Connection: ${!command.isFinished} isActive: $isActive response: $response"
                                )
                                // NonCancellable ensures the ~EXIT reply is still written if this
                                // coroutine is cancelled at that moment.
                                withContext(NonCancellable) {
                                    command.consumeInput(response.toByteArray())
                                }
                                throw deployErrorFromExitCode(
                                    mainInstancePid,
                                    agentDistributions,
                                    isWindowsHost,
                                    sshConnection,
                                    exitCodeValue
                                )
                            }

                            else -> {
                                // One wait ended with the process still running and with neither
                                // details nor an exit code. The process is closed, and a recorded
                                // agent conflict takes precedence over the errors below.
                                Logger.warn(
                                    ("Failed to start instance. Environment status is ${agentState.value}." +
                                            " EnvironmentId: $environmentId" +
                                            " IsProcessActive: ${!command.isFinished}" +
                                            " isActive: $isActive closed: ${command.isFinished}")
                                )
                                command.close(true)
                                val checkProviderErrors = deployer.errorFromProvider(command)
                                if (checkProviderErrors != null) {
                                    throw checkProviderErrors
                                }
                                // The condition holds for a Windows host in command mode, or for a
                                // non-Windows host in interactive mode. In those cases the host
                                // type flips and ShouldRedeployException makes startAgent retry
                                // once. For example, a PS prompt seen over /bin/sh -c set the host
                                // to Windows, so the retry goes back to non-Windows. Every other
                                // combination ends with a timeout error for the current host type.
                                when (isWindowsHost.get() == !useInteractiveSshConnection) {
                                    true -> {
                                        isWindowsHost.set(!isWindowsHost.get())
                                        throw ShouldRedeployException("Failed for the first time. Try the other deployment type.")
                                    }

                                    false -> {
                                        if (isWindowsHost.get()) {
                                            throw DeployError.SshDeployFailedTimeoutWindows(
                                                ConnectionWasClosedException()
                                            )
                                        } else {
                                            throw DeployError.SshDeployFailedTimeoutLinux(
                                                ConnectionWasClosedException()
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } while (agentConnectionScope.isActive)
        }

        return command to connectionDetails.element
    }

    /**
     * Thrown only by deployEverything, to request startAgent's single retry.
     */
    class ShouldRedeployException(message: String) : Exception(message)

    /**
     * Used as the cause of the timeout DeployErrors thrown when no other deployment type is left
     * to try.
     */
    class ConnectionWasClosedException : Exception("The SSH connection was closed before the agent started")

    /**
     * Builds the platform key used in variable names: for example, Linux with X64 gives linux-x64.
     * Any Arch other than X64 is written as aarch64.
     */
    private fun systemAndArch(os: HostOS, arch: Arch): String {
        val system = when (os) {
            HostOS.Windows -> "win32"
            HostOS.Linux -> "linux"
            HostOS.MacOS -> "mac"
        }
        return system + "-" + if (arch == Arch.X64) "x64" else "aarch64"
    }
}
