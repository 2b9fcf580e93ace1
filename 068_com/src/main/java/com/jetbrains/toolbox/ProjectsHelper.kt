/*
 * Prepares lists of Project objects through chainable extension functions: merging duplicates by
 * path, applying stored default open items, favorites and hidden state, appending dominating
 * application entries and attaching VCS info read from a file under each project. Several
 * functions mutate the projects in place and return the same list so calls can be chained, while
 * mergeProjects returns deep copies and removeHidden returns a filtered new list. A string table
 * unmasked when the object initializes supplies the path segments and patterns used to read VCS
 * info. A shared concurrent cache keeps one VcsInfo per file path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object ProjectsHelper {
  /**
   * Keyed by absolute file path and also holds NO_VCS results, so each path is read at most once
   * and later file changes are not seen.
   */
  private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

    /**
     * Lowercasing with Locale.ROOT on Windows makes paths that differ only in case, such as
     * C:\Proj and c:\proj, land in one group.
     */
    private fun getFullPathKey(project: Project): String = if (OS.isWindows()) project.fullPath.lowercase(Locale.ROOT) else project.fullPath

  fun List<Project>.mergeProjects(): List<Project> {
    // groupBy keeps first-occurrence order, so the output keeps the order in which each path first
    // appears.
    val mergedByPath = groupBy { getFullPathKey(it) }.mapValues { it.value.toMutableList() }
    val mergedProjects = mergedByPath.values.map { group ->
      if (group.size > 1) {
        // Sorting by Project.compareByTime decides which project becomes the base copy and the
        // order in which the others merge into it.
        group.sortWith { o1, o2 -> Project.compareByTime(o1, o2) }

        val merged = group.first().deepCopy()
        for (i in 1 until group.size) {
          merged.merge(group[i])
        }

        // After merging, the first installed open item becomes the default; if none is installed,
        // the merged default is left as it is.
        val newDefaultItem = merged.openItems().firstOrNull { it.installed }
        if (newDefaultItem != null) {
          merged.setDefaultOpenItemKey(ApplicationIdAndChannel(newDefaultItem.applicationType, newDefaultItem.channelId))
        }

        merged.sortOpenItems()

        merged
      }
      else {
        // Single projects are copied too, so the result never shares Project objects with the
        // input.
        group.first().deepCopy()
      }
    }

    return mergedProjects
  }

  fun List<Project>.setDefaultOpenItems(settings: SelfSettings): List<Project> {
    // Only non-empty stored defaults are applied; other projects keep their current default.
    forEach { project -> settings.getDefaultOpenItem(project.fullPath).takeIf { !it.isEmpty() }?.let(project::setDefaultOpenItemKey) }
    return this
  }

  fun List<Project>.updateHidden(hidden: Map<String, Instant>, settingsManager: SettingsManager): List<Project> {
    forEach { project ->
      hidden[project.fullPath]?.let { timestamp ->
        if (timestamp < project.lastModified) {
          settingsManager.settings.update {
            it.markProjectHidden(project.fullPath, false)
          }
        }
      }
    }

    return this
  }

  fun List<Project>.setupFavorites(favorites: Set<String>): List<Project> {
    // Every project is set, so projects missing from favorites get their flag cleared.
    forEach { it.setFavorite(favorites.contains(it.fullPath)) }
    return this
  }

  fun List<Project>.removeHidden(hidden: Map<String, Instant>): List<Project> {
    // A project is kept only when its hide time is before its last modification, and paths that
    // were never hidden fall back to Instant.MIN, which keeps them.
    return filter { hidden.getOrDefault(it.fullPath, Instant.MIN) < it.lastModified }
  }

  fun List<Project>.addDominates(localItems: List<ApplicationManagerModelLocalEntry>): List<Project> {
    val dominates = mutableMapOf<ApplicationType, List<ApplicationManagerModelLocalEntry>?>()
    filter { it.openItems().isNotEmpty() }.forEach { project ->
      val applicationType = project.openItems()[0].applicationType
      dominates.putIfAbsent(applicationType, ApplicationManagerImpl.findDominatingActivationItem(localItems, applicationType))

      val openItems = project.openItems()
      dominates[applicationType]?.forEach { dominate ->
        val item = OpenItem.fromFeedItem(dominate.localItem, dominate.customName)
        // An entry is skipped when an open item with the same build and type already existed
        // before this loop.
        if (openItems.find { it.build == item.build && it.applicationType == item.applicationType } == null) {
          project.appendOpenItem(item)
        }
      }
    }

    return this
  }

    // Masked string table, unmasked once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * Fills 23 slots in two passes, the first with key 47 and chunks starting at 3 chars, the
     * second with key 125 and chunks starting at 6. The char after each chunk gives the next
     * chunk's length. The cast assumes every slot was filled.
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(23)
        var index = 0
        var source = ""
        var length = source.length
        var chunk = 3
        var offset = -1
        var key = 47
        var secondPass = false
        while (true) {
            offset++
            table[index++] = unmask(key, prepareChars(source.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                // the next chunk length is stored inline in the source
                chunk = source[offset].code
                continue
            }
            if (secondPass) {
                break
            }
            source = ""
            length = source.length
            chunk = 6
            offset = -1
            key = 125
            secondPass = true
        }
        return table as Array<String>
    }

    private fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // A single-char value gets an extra xor with 0x76 before unmasking.
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 115
                1 -> 9
                2 -> 111
                3 -> 43
                4 -> 97
                5 -> 13
                else -> 118
            }
            // The mask cycles every 7 positions, so position 0 with key 47 is xored with 47 xor
            // 115, which is 92.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    fun List<Project>.addExistingGitVcs(): List<Project> {
        forEach { project ->
            val gitVcs = getExistingGitVcs(project)
            if (gitVcs != VcsInfo.NO_VCS) {
                project.addVcsItem(gitVcs)
            }
        }

        return this
    }

    private fun getExistingGitVcs(project: Project): VcsInfo {
        val dotGitFile = File(project.fullPath) / strings[7] / strings[21]

        // The whole read runs inside computeIfAbsent, so a failed or empty read is also cached as
        // NO_VCS.
        return vcsInfoCache.computeIfAbsent(dotGitFile.absolutePath) {
            try {
                if (dotGitFile.exists()) {
                    // scan the file for the matching section and take the value of its matching entry
                    var found = false
                    for (it in dotGitFile.readLines()) {
                        // A matching line starts the section, and the following lines are checked
                        // for an entry.
                        if (it.trimIndent().startsWith(strings[11])) {
                            found = true
                            continue
                        }

                        if (found) {
                            if (it.startsWith("") && !it.startsWith(strings[6])) {
                                found = false
                            }

                            val parts = Regex(strings[9]).split(it).filter { part -> part.isNotEmpty() }
                            // The line is split by a pattern into non-empty parts; when the first
                            // part matches the entry name, the second part becomes the VcsInfo.
                            if (parts.size > 1 && parts[0] == strings[0]) {
                                return@computeIfAbsent VcsInfo(parts[1])
                            }
                        }
                    }
                }
            }
            catch (e: Throwable) {
                Logger.info(e, strings[12] + project.fullPath + strings[2] + e.message)
            }

            VcsInfo.NO_VCS
        }
    }
}
