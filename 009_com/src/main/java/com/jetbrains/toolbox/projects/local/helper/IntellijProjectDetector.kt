/*
 * Reads an IDE recent-projects XML file and turns each listed path into a LocalProject.
 * getProjectList collects path keys from the "additionalInfo" map, each paired with its
 * RecentProjectMetaInfo options, and from "recentPaths", which adds bare paths with no metadata.
 * detectProjectsFromFile then sends each key through detectProject: macros are expanded, missing
 * or empty locations are skipped, and the name, last-modified time and icons are taken from the
 * project's .idea directory. A failing project is logged and dropped, and the rest of the list is
 * still returned.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.ImageType
import com.jetbrains.toolbox.util.getPresentablePath
import java.io.FileNotFoundException
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.use
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class IntellijProjectDetector(
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
) {

    /**
     * Built once per detector and shared by every loadXML call; when it is null, parsing yields
     * null and detection returns no projects.
     */
    private val docFactory: DocumentBuilderFactory? = try {
        DocumentBuilderFactory.newInstance().apply {
            // Don't resolve external entities or DTDs from the parsed files
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
    } catch (t: Throwable) {
        Logger.error(t, "Couldn't create XML Document builder")
        null
    }

    /**
     * baseDir is prefixed to every path key before expansion. With showSingleProject false, one
     * detected project gives an empty list, just as zero does; with it true, that single project
     * is returned.
     */
    fun detectProjectsFromFile(
        recentProjects: Path,
        baseDir: String = "",
        showSingleProject: Boolean,
    ): List<LocalProject> {
        // Keys are the raw path strings from the XML; a value is null when the path came only from
        // "recentPaths".
        val projectsList: Map<String, NodeList?> = getProjectList(recentProjects)

        val detectedProjects = projectsList.mapNotNull { (project, metaInfo) ->
            try {
                detectProject(baseDir, project, recentProjects, metaInfo)
            } catch (t: Throwable) {
                Logger.warn(t, "Failed to process project $baseDir $project")
                null
            }
        }.toList()
        return if (detectedProjects.size <= 1 && !showSingleProject) listOf() else detectedProjects
    }

    private fun detectProject(baseDir: String, project: String, path: Path, metaInfo: NodeList?): LocalProject? {
        try {
            val dotIdeaFile: Path
            // canonicalize throws FileNotFoundException for a path that no longer exists, so such
            // a project is skipped without logging.
            val projectFile: Path = try {
                fileSystem.canonicalize(getFullPath(baseDir, project, path))
            } catch (_: FileNotFoundException) {
                return null
            }
            // Built from the unexpanded baseDir + project string, not from the canonical
            // projectFile.
            val projectPath = getPresentablePath(baseDir + project)
            dotIdeaFile = getDotIdeaFile(projectFile)
            // A project is kept if it is a regular file, has an .idea directory, or is a non-empty
            // directory. listOrNull gives null for non-directories or unreadable paths, and the
            // "!= false" check treats that null as empty.
            if (fileSystem.metadataOrNull(projectFile)?.isRegularFile != true && !fileSystem.exists(dotIdeaFile) && fileSystem.listOrNull(
                    projectFile
                )?.isEmpty() != false
            ) {
                Logger.info("$project is empty $projectFile ${dotIdeaFile.normalized()}")
                return null
            }
            // A project whose time can't be determined is dropped, not listed with a placeholder.
            val lastModifiedDate = getProjectLastModifiedTime(dotIdeaFile, metaInfo, projectFile)
            if (lastModifiedDate == null) {
                Logger.info("Cannot detect last modified time for $project")
                return null
            }
            val projectName = getProjectName(projectFile, dotIdeaFile)
            val icon = readIconWithPriority("icon", dotIdeaFile)
            val iconDark = readIconWithPriority("icon_dark", dotIdeaFile)
            return LocalProject(
                projectName,
                projectFile.normalized().toString(),
                projectPath,
                null,
                lastModifiedDate,
                icon,
                iconDark,
                false,
                null,
                null,
                null,
                null,
            )
        } catch (e: Exception) {
            // Logged only at debug level, unlike the warn in detectProjectsFromFile, because most
            // failures here are expected for stale entries.
            Logger.debug(e, "Couldn't process $project at $baseDir")
            return null
        }
    }

    /**
     * Get the last modification timestamp of given project.
     *
     * There are 3 ways to get the modification time, ordered from the most accurate to the least accurate:
     * 1. read it from the RecentProjectMetaInfo of the additionalInfo entry
     * 2. read workspace.xml last modified time
     * 3. read the project file last modified time, if the project is a regular file
     *
     * If all methods fail, return null
     */
    private fun getProjectLastModifiedTime(dotIdeaFile: Path, metaInfo: NodeList?, projectFile: Path): Instant? {
        metaInfo?.let {
            val info = getProjectLastModifiedTimeFromMetaInfo(it)
            if (info != null) {
                return info
            }
        }
        val workspaceFile = dotIdeaFile.resolve("workspace.xml")
        // The project file is only consulted when workspace.xml is absent. If workspace.xml exists
        // but its metadata has no timestamp, the result is null with no further fallback.
        if (!fileSystem.exists(workspaceFile)) {
            val metadata = fileSystem.metadataOrNull(projectFile)
            if (metadata?.isRegularFile == true) {
                val lastModifiedAtMillis = metadata.lastModifiedAtMillis ?: return null
                return Instant.fromEpochMilliseconds(lastModifiedAtMillis)
            }
            return null
        }
        val lastModifiedAtMillis = fileSystem.metadataOrNull(workspaceFile)?.lastModifiedAtMillis ?: return null
        return Instant.fromEpochMilliseconds(lastModifiedAtMillis)
    }

    /**
     * A directory project uses dir/.idea. A file project such as "app.ipr" uses the .idea beside
     * it in its parent. A root path has no parent, and the exception is caught in detectProject.
     */
    private fun getDotIdeaFile(projectFile: Path): Path {
        val dotIdeaFile = if (fileSystem.metadataOrNull(projectFile)?.isDirectory == true) {
            projectFile
        } else {
            projectFile.parent!!
        }.resolve(".idea")
        return dotIdeaFile
    }

    /**
     * Name priority: trimmed contents of .idea/.name, then the directory name, then the file name
     * without its last extension. For example, "app.ipr" becomes "app", while "notes" with no dot
     * stays "notes".
     */
    private fun getProjectName(
        projectFile: Path,
        dotIdeaFile: Path,
    ): String {
        val nameFile = dotIdeaFile.resolve(".name")
        if (fileSystem.exists(nameFile)) {
            return fileSystem.source(nameFile).buffer().use { it.readUtf8().trim() }

        } else if (fileSystem.metadataOrNull(projectFile)?.isDirectory == true) {
            return projectFile.name
        } else {
            return projectFile.name.substringBeforeLast(".")
        }
    }

    /**
     * Tries each ImageType in declaration order for a file in .idea based on name. Because the
     * sequence is lazy, conversion stops at the first one imageManager converts; null means no
     * icon.
     */
    private fun readIconWithPriority(name: String, dotIdeaFile: Path) =
        ImageType.values()
            .asSequence()
            .map {
                imageManager.convert(
                    dotIdeaFile.resolve(
                        it.fileExtension.appendTo(name)
                    )
                )
            }
            .filterNotNull()
            .firstOrNull()

    // Expands the IDE path macros and turns WSL paths into UNC paths on Windows
    private fun getFullPath(baseDir: String, project: String, path: Path): Path {
        // $APPLICATION_CONFIG_DIR$ becomes the canonical grandparent of the recent-projects file.
        // For example, ".../config/options/recent.xml" gives ".../config", so that file must sit
        // two levels below the config root.
        return (baseDir + project)
            .replace("\$USER_HOME\$", StandardPaths.Home.absolutePath)
            .replace("\$APPLICATION_CONFIG_DIR\$", fileSystem.canonicalize(path.parent!!.parent!!).toString())
            .run {
                if (OS.isWindows && startsWith("//wsl$/")) {
                    replace("//wsl$/", "\\\\wsl$\\")
                } else {
                    this
                }
            }
            .toPath()
    }

    /**
     * getElementsByTagName returns every descendant "option", including those nested inside
     * RecentProjectMetaInfo. Those have other names and fall through the when. In either order of
     * the two options, a path's metadata wins: putAll overwrites a null value, and putIfAbsent
     * never replaces metadata. Insertion order of the map is kept.
     */
    private fun getProjectList(file: Path): Map<String, NodeList?> {
        val xmlData = loadXML(file) ?: return emptyMap()
        val projectsList: MutableMap<String, NodeList?> = mutableMapOf()
        xmlData
            .getElementsByTagName("option")
            .run(::filterItems)
            .forEach {
                when (it.getAttribute("name")) {
                    "additionalInfo" -> {
                        projectsList.putAll(comprehendMeta(it))
                    }

                    "recentPaths" -> {
                        // With no "list" child, item(0) is null and the cast throws. This is
                        // logged, and paths already gathered from "additionalInfo" stay in the
                        // map.
                        try {
                            val valueLists = it
                                .getElementsByTagName("list")
                                .item(0) as Element
                            val list = valueLists.childNodes
                            filterItems(list).forEach {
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

    /**
     * Maps each entry's "key" attribute to the option elements of the first RecentProjectMetaInfo
     * under its first "value". If a key repeats, associate keeps the last entry.
     */
    private fun comprehendMeta(nodeList: Element): Map<String, NodeList?> {
        return nodeList
            .getElementsByTagName("map")
            .run(::filterItems)
            .flatMap { map ->
                map.getElementsByTagName("entry")
                    .run(::filterItems)
            }
            .associate { entry ->
                entry.getAttribute("key") to
                    theWorldIsInfinitelyComplex(entry.getElementsByTagName("value").item(0) as Element)
                        .run(::getUpProjectInfo)
            }
    }

    /**
     * projectOpenTimestamp is read as epoch milliseconds. A missing option returns null quietly,
     * while a non-numeric value is logged as an error; either way the caller falls back to file
     * times.
     */
    private fun getProjectLastModifiedTimeFromMetaInfo(metaInfo: NodeList): Instant? {
        val element = filterItems(metaInfo)
            .firstOrNull {
                it.getAttribute("name") == "projectOpenTimestamp"
            } ?: return null
        val projectOpenTimestamp = element.getAttribute("value").toLongOrNull()
        projectOpenTimestamp?.let {
            return Instant.fromEpochMilliseconds(projectOpenTimestamp)
        }
        Logger.error("Failed to parse project open timestamp ${element.getAttribute("value")}")
        return null
    }

    /**
     * Takes the first RecentProjectMetaInfo descendant of an entry's value element; the cast
     * throws if there is none.
     */
    private fun theWorldIsInfinitelyComplex(nodeList: Element) =
        nodeList.getElementsByTagName("RecentProjectMetaInfo").item(0) as Element

    private fun getUpProjectInfo(nodeList: Element) =
        nodeList.getElementsByTagName("option")

    /**
     * Returns null on any read or parse failure, and also when docFactory is null, so
     * getProjectList then yields an empty map.
     */
    private fun loadXML(file: Path): Document? {
        return Logger.info("Reading recent projects from $file")
            .let {
                runCatching {
                    fileSystem.source(file).buffer().use {
                        docFactory?.newDocumentBuilder()?.parse(it.inputStream())
                    }
                }.onFailure { Logger.info(it, "Failed to read $file") }
                    .getOrNull()
            }
    }

    /**
     * Keeps only Element nodes and drops the whitespace text and comment nodes that NodeList
     * indexes also include.
     */
    private fun filterItems(nodeList: NodeList): List<Element> {
        return (0 until nodeList.length).map {
            nodeList.item(it)
        }.filter {
            it is Element
        }.map {
            it as Element
        }
    }
}
