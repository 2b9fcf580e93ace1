/*
 * Reads a course storage XML config into CourseStorageRecord values. parse loads the file through
 * loadXML, whose factory refuses external entities and DTDs. It then turns each course element
 * into a record with parseCourse and drops any course that lacks a required option. A missing
 * file, or any exception while reading or parsing, yields null rather than an empty list.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.common.extensions.NodeListExtensions.toIterable
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import javax.xml.parsers.DocumentBuilderFactory

internal class CourseStorageConfigParser(private val fileSystem: FileSystem, private val userHome: Path) {

    // External entities and DTDs are never resolved while reading the config file
    private val docFactory = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        isXIncludeAware = false
        isExpandEntityReferences = false
    }

    /**
     * Returns null only when the file cannot be loaded; a readable file with no usable course
     * elements gives an empty list.
     */
    fun parse(file: Path): List<CourseStorageRecord>? = loadXML(file)?.getElementsByTagName("course")?.toIterable()
        ?.filterIsInstance<Element>()
        ?.mapNotNull { parseCourse(it) }

    private fun parseCourse(e: Element): CourseStorageRecord? {
        // Collects option descendants at any depth into a name-to-value map; with duplicate names
        // the later option wins, and a missing attribute maps to null.
        val options = e.getElementsByTagName("option").toIterable()
            .associate { it.getAttribute("name") to it.getAttribute("value") }

        val type = options["type"] ?: return null
        val id = options["id"]?.toIntOrNull() ?: return null
        val name = options["name"] ?: return null
        // The stored location may use the $USER_HOME$ macro
        val location = options["location"]?.replace("\$USER_HOME\$", userHome.toString()) ?: return null
        // An absent courseMode counts as Study, so only an unrecognised value drops the course.
        val mode = options["courseMode"].toCourseMode() ?: return null
        val locationPath = location.toPath().normalized()
        // Progress counts are optional; a missing or non-numeric value leaves them null.
        val tasksSolved = options["tasksSolved"]?.toIntOrNull()
        val tasksTotal = options["tasksTotal"]?.toIntOrNull()

        return CourseStorageRecord(id, name, type, locationPath, mode, tasksSolved, tasksTotal)
    }

    private fun loadXML(file: Path): Document? = try {
        if (fileSystem.exists(file)) {
            fileSystem.read(file) {
                docFactory.newDocumentBuilder().parse(inputStream())
            }
        } else {
            null
        }
    } catch (e: Exception) {
        Logger.warn(e, "Failed to read $file")
        null
    }

    private fun Node.getAttribute(name: String): String? = attributes.getNamedItem(name)?.nodeValue

    private fun String?.toCourseMode(): CourseMode? = when (this) {
        null, "Study" -> CourseMode.STUDENT
        "Course Creator" -> CourseMode.EDUCATOR
        else -> null
    }
}
