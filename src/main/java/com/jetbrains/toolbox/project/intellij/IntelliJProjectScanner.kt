/*
 * Finds projects listed in IntelliJ-style recent-projects XML files and turns each one into a
 * detected project with a name, icons, a last-modified time and the tools that listed it.
 * getRecentProjectsFiles first builds the candidate file paths under an "options" directory: for
 * installed tools it uses the resolved configuration directory, and for available tools it uses
 * each version's default config directory. detectProjectsFromFile then parses one such file into a
 * map from project path to optional metadata. detectProject resolves each path, rejects missing or
 * empty projects, and reads the timestamp, name and icons from the ".idea" directory or from the
 * project file itself. A failure in one project is logged and only that project is skipped.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.ImageType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsOrNull

import java.io.FileNotFoundException
import java.io.IOException

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.time.Instant
import kotlinx.datetime.toDeprecatedInstant

import okio.FileSystem
import okio.Path
import okio.buffer
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The only state kept across calls is the parser factory; os only decides whether WSL paths are
 * rewritten.
 */
class IntelliJProjectScanner(
    private val directoriesPathResolver: IntellijDirectoriesPathResolver,
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val os: OS.Type,
    private val availableToolsFacade: AvailableToolsFacade,
) {

    // external entities and DTDs are never resolved while parsing
    private val docFactory = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // Entity references stay as nodes instead of being replaced by their text.
        isExpandEntityReferences = false
    }

    internal suspend fun getRecentProjectsFiles(model: Map<ChannelId, ChannelState>): Collection<RecentProjectsFile> {
        // Available tools are queried once and keyed by tool id. A null query gives an empty map,
        // and then installed tools get no files either, because their IntelliJ properties are
        // looked up in this map.
        val availableTools = availableToolsFacade.tools.queryToolsOrNull(ToolPredicate.All)?.first.orEmpty().associateBy { it.tool.toolId }
        return getRecentProjectsFilesForInstalledTools(model, availableTools) + getRecentProjectFilesForAvailableTools(
            availableTools
        )
    }

    private suspend fun getRecentProjectsFilesForInstalledTools(
        model: Map<ChannelId, ChannelState>,
        availableTools: Map<ApplicationType, ToolWithVersions>
    ): Set<RecentProjectsFile> {
        val result = mutableSetOf<RecentProjectsFile>()
        // A channel is skipped unless its tool is an InstalledTool, it maps to a tool instance, a
        // config directory resolves, and the matching available tool has IntelliJ properties.
        model.forEach { (channelId, channelState) ->
            val tool = channelState.tool as? InstalledTool ?: return@forEach
            val toolInstance = channelState.toToolInstanceOrNull() ?: return@forEach
            val configDirectory =
                directoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance) ?: return@forEach
            val intelliJProperties =
                availableTools[tool.toolId]?.tool?.intelliJProperties ?: return@forEach
            // An empty filename set falls back to "recentProjects.xml"; e.g. config dir /c/IdeaIC
            // gives /c/IdeaIC/options/recentProjects.xml.
            val recentProjectFilenames = intelliJProperties.recentProjectsFilenames.takeIf {
                it.isNotEmpty()
            } ?: setOf("recentProjects.xml")

            // Normalizing collapses "." and ".." segments, so the same file reached through
            // different spellings adds one set entry.
            recentProjectFilenames.forEach { file ->
                result.add(
                    RecentProjectsFile(
                        path = configDirectory.resolve("options").resolve(file).normalized(),
                        tool = RecentProjectsTool.Installed(tool.toolId, channelId)
                    )
                )
            }
        }
        return result
    }

    private fun getRecentProjectFilesForAvailableTools(availableTools: Map<ApplicationType, ToolWithVersions>): Set<RecentProjectsFile> {
        val result = mutableSetOf<RecentProjectsFile>()
        // Unlike the installed case, the config directory comes from each version's latest build
        // defaults rather than the resolver. The source is tagged with the application type and
        // the major version name.
        availableTools.values.forEach { toolWithVersions ->
            val toolId = toolWithVersions.tool
            val intelliJProperties = toolId.intelliJProperties ?: return@forEach
            val recentProjectFilenames =
                intelliJProperties.recentProjectsFilenames.takeIf { it.isNotEmpty() } ?: setOf("recentProjects.xml")

            toolWithVersions.versions.forEach { versionWithBuilds ->
                val version = versionWithBuilds.version
                val build = versionWithBuilds.latestBuild
                // Inside the inner forEach, return@forEach skips only this version, not the whole
                // tool.
                val buildIntellijProperties = build.intelliJProperties ?: return@forEach
                // A blank expanded path counts as no config directory, so that version contributes
                // no files.
                val configDirectory = buildIntellijProperties.defaultConfigDirectories.config.expanded.takeIf {
                    it.toString().isNotBlank()
                } ?: return@forEach

                for (file in recentProjectFilenames) {
                    result.add(
                        RecentProjectsFile(
                            path = configDirectory.resolve("options").resolve(file).normalized(),
                            tool = RecentProjectsTool.Available(toolId.applicationType, version.majorVersion.name)
                        )
                    )
                }
            }
        }

        return result
    }

    internal suspend fun detectProjectsFromFile(recentProjects: Path, sources: Collection<RecentProjectsTool>): Collection<DetectedProject> {
        Logger.info("Detecting IntelliJ projects from '$recentProjects'")
        val projects = getProjectList(recentProjects)
        // detectProject already turns Exceptions into null; this catch also absorbs Errors. toSet
        // drops duplicate results.
        return projects.mapNotNull { (project, metaInfo) ->
            try {
                detectProject(project, recentProjects, metaInfo, sources)
            } catch (t: Throwable) {
                Logger.warn(t, "Failed to process project $project")
                null
            }
        }.toSet()
    }

    private suspend fun detectProject(
        project: String,
        path: Path,
        metaInfo: NodeList?,
        sources: Collection<RecentProjectsTool>
    ): DetectedProject? {
        // Returns null when the path is gone, the project is empty, or no timestamp can be found.
        // Any other Exception is logged at debug level and also gives null.
        return try {
            val fullPath = getFullPath(project, path)
            val projectFile = try {
                // canonicalize resolves links and throws FileNotFoundException for a missing path,
                // which means the project no longer exists.
                fileSystem.canonicalize(fullPath)
            } catch (ignored: FileNotFoundException) {
                return null
            }.normalized()
            val dotIdea = getDotIdeaFile(projectFile)
            // A project is empty only if all three checks fail: it is not a regular file, it has
            // no .idea, and listing it gives null or nothing. An empty directory without .idea is
            // dropped.
            if (fileSystem.metadataOrNull(projectFile)?.isRegularFile != true && !fileSystem.exists(dotIdea) && fileSystem.listOrNull(projectFile)
                    .isNullOrEmpty()
            ) {
                Logger.info("$project is empty $projectFile ${dotIdea.normalized()}")
                return null
            }
            // The return inside let leaves detectProject, not just the lambda.
            val lastModified = getProjectLastModifiedTime(dotIdea, metaInfo, projectFile) ?: let {
                Logger.info("Cannot detect last modified time for $project")
                return null
            }
            val name = getProjectName(projectFile, dotIdea)

            // Light and dark icons are looked up separately, each by image-type priority.
            val lightIcon = readIconWithPriority("icon", dotIdea)
            val darkIcon = readIconWithPriority("icon_dark", dotIdea)

            val projectById = FileSystemProject(
                id = ProjectId(projectFile.toString()),
                name = name,
                iconSet = IconSet(lightIcon, darkIcon),
                directory = projectFile,
                file = null,
                lastModified = lastModified.toDeprecatedInstant(),
            )

            // Every listing tool becomes a source with the same lastModified and the
            // recent-projects file path.
            val projectTools = sources.map {
                when (it) {
                    is RecentProjectsTool.Installed -> InstalledToolProjectSource(lastModified, it.toolId, path, it.channelId)
                    is RecentProjectsTool.Available -> AvailableToolProjectSource(lastModified, it.toolId, path, it.majorVersion)
                }
            }.toSet()

            DetectedProject(project = projectById, sources = projectTools)
        } catch (e: Exception) {
            Logger.debug(e, "Couldn't process $project")
            null
        }
    }

    private fun getFullPath(project: String, path: Path): Path {
        // $APPLICATION_CONFIG_DIR$ becomes the canonical grandparent of the recent-projects file,
        // i.e. <config> for <config>/options/recentProjects.xml. So
        // "$APPLICATION_CONFIG_DIR$/projects/demo" maps to <config>/projects/demo. The
        // canonicalize argument is evaluated even when the macro is absent.
        val projectHome = project.replace(
            "\$USER_HOME\$", StandardPaths.home.toString()
        ).replace(
            "\$APPLICATION_CONFIG_DIR\$",
            fileSystem.canonicalize(path.parent!!.parent!!).toString()
        )
        // The WSL rewrite happens only on Windows; other systems keep the expanded string.
        val path = if (os == OS.Type.Windows) tryConvertWslPath(projectHome) else projectHome

        return path.toPath()
    }

    /**
     * Group 1 is the host part ("wsl$" or "wsl." followed by non-slash characters), and group 2 is
     * everything after the next slash.
     */
    private val WSL_PATH_REGEX = Regex("^//(wsl\\$|wsl\\.[^/]*)/(.*)$")

    // turns a //wsl$/... path into the Windows UNC form \\wsl$\...
    internal fun tryConvertWslPath(path: String): String {
        // E.g. "//wsl$/Ubuntu/home/u/p" becomes "\\wsl$\Ubuntu/home/u/p"; slashes inside the
        // remaining path are left as they are. A path that does not match is returned unchanged.
        val wslMatch = WSL_PATH_REGEX.matchEntire(path)
        if (wslMatch != null) {
            val domain = wslMatch.groupValues.getOrNull(1)
            val wslPath = wslMatch.groupValues.getOrNull(2)
            if (domain != null && wslPath != null) {
                return "\\\\$domain\\$wslPath"
            } else {
                Logger.warn("Couldn't parse WSL path '$path', domain='$domain', path='$wslPath'")
            }
        }

        return path
    }

    private fun getProjectLastModifiedTime(dotIdea: Path, metaInfo: NodeList?, projectFile: Path): Instant? {
        // Order of preference: the projectOpenTimestamp from the meta info, then the mtime of
        // .idea/workspace.xml, then the project file's mtime if it is a regular file. A directory
        // without workspace.xml gives null.
        if (metaInfo != null) {
            val projectLastModifiedTimeFromMetaInfo = getProjectLastModifiedTimeFromMetaInfo(metaInfo)
            if (projectLastModifiedTimeFromMetaInfo != null) {
                return projectLastModifiedTimeFromMetaInfo
            }
        }

        val workspaceFile = dotIdea.resolve("workspace.xml")
        if (fileSystem.exists(workspaceFile)) {
            // If workspace.xml exists but has no mtime, the result is null and the project-file
            // fallback is not tried.
            return fileSystem.metadataOrNull(workspaceFile)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
        }

        val metadata = fileSystem.metadataOrNull(projectFile)
        if (metadata?.isRegularFile == true) {
            return metadata.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
        }

        return null
    }

    private fun getDotIdeaFile(projectFile: Path): Path {
        val isDir = fileSystem.metadataOrNull(projectFile)?.isDirectory ?: false
        // For a directory, .idea is looked up inside it; for a file, beside it. parent!! throws
        // for a root path, and detectProject's catch handles that.
        val dir = if (isDir) projectFile else projectFile.parent!!
        return dir.resolve(".idea")
    }

    private fun getProjectName(projectFile: Path, dotIdea: Path): String {
        val nameFile = dotIdea.resolve(".name")
        // The trimmed contents of .idea/.name take precedence over any name derived from the path.
        if (fileSystem.exists(nameFile)) {
            return fileSystem.source(nameFile).buffer().use { name -> name.readUtf8().trim() }
        }

        val isDir = fileSystem.metadataOrNull(projectFile)?.isDirectory ?: false
        // A file name loses only its last extension: "demo.ipr" gives "demo", "a.b.ipr" gives
        // "a.b", and a name with no dot stays whole.
        return if (isDir) projectFile.name
        else projectFile.name.substringBeforeLast(".")
    }

    private suspend fun readIconWithPriority(name: String, dotIdea: Path): ImageData? {
        // ImageType entries are tried in declaration order. The first that converts and resolves
        // wins, and its type is mapped back into ImageType by name.
        for (entry in ImageType.entries) {
            val iconFile = dotIdea.resolve(entry.fileExtension.appendTo(name))
            val iconData = imageManager.convert(iconFile)?.let(imageManager::resolve)
            if (iconData != null) return ImageData(iconData.bytes, ImageType.valueOf(iconData.type.name))
        }

        return null
    }

    private fun getProjectList(file: Path): Map<String, NodeList?> {
        // An unreadable file yields an empty map and thus no projects.
        val document = loadXML(file) ?: return mapOf()
        val projectsList = mutableMapOf<String, NodeList?>()

        // filter out elements that are not an instance of Element
        filterItems(document.getElementsByTagName("option")).forEach { option ->
            val name = option.getAttribute("name")
            // Keys are raw project path strings. additionalInfo entries carry their meta-info
            // option list, and recentPaths entries carry null. Because of putAll and putIfAbsent,
            // meta info wins for a path listed in both, whichever option comes first.
            when (name) {
                "additionalInfo" -> {
                    filterItems(option.getElementsByTagName("map"))
                        .flatMap { filterItems(it.getElementsByTagName("entry")) }
                        .associate {
                            // A missing value or RecentProjectMetaInfo element makes these casts
                            // throw. This branch has no catch, so the exception leaves
                            // getProjectList.
                            val value = it.getElementsByTagName("value").item(0) as Element
                            val item = value.getElementsByTagName("RecentProjectMetaInfo").item(0) as Element
                            it.getAttribute("key") to item.getElementsByTagName("option")
                        }.let { projectsList.putAll(it) }
                }

                "recentPaths" -> {
                    // If the list cannot be read, the failure is logged and the entries gathered
                    // so far are kept.
                    try {
                        filterItems((option.getElementsByTagName("list").item(0) as Element).childNodes)
                            .forEach {
                                projectsList.putIfAbsent(it.getAttribute("value"), null)
                            }
                    } catch (t: Throwable) {
                        Logger.info(t)
                    }
                }
            }
        }


        return projectsList
    }

    private fun loadXML(file: Path): Document? {
        // A fresh DocumentBuilder is made per call. Only IOException becomes null; other parse
        // failures reach the caller.
        return try {
            fileSystem.source(file).buffer().use {
                val documentBuilder = docFactory.newDocumentBuilder()
                documentBuilder.parse(it.inputStream())
            }
        } catch (ex: IOException) {
            Logger.info("Failed to read ${file}: ${ex.message}")
            null
        }
    }

    private fun filterItems(nodeList: NodeList): List<Element> {
        // NodeList is not Iterable, so it is indexed from 0 to length-1, keeping only Element
        // nodes and dropping text and comment nodes.
        return (0 until nodeList.length)
            .map { nodeList.item(it) }
            .filterIsInstance<Element>()
    }

    private fun getProjectLastModifiedTimeFromMetaInfo(metaInfo: NodeList): Instant? {
        // The first projectOpenTimestamp option decides, e.g. "1500" gives the instant 1500 ms
        // after the epoch. An unparseable value returns null from the whole function, so later
        // options are not tried and the caller falls back to workspace.xml.
        val item = filterItems(metaInfo).filter {
            it.getAttribute("name") == "projectOpenTimestamp"
        }.firstNotNullOfOrNull {
            Instant.fromEpochMilliseconds(it.getAttribute("value").toLongOrNull() ?: run {
                Logger.error("Failed to parse project open timestamp ${it.getAttribute("value")}")
                return null
            })
        }
        return item
    }
}
