/*
 * Transforms lists of project records for display: it merges records whose paths match (ignoring
 * case on Windows), marks favorites, drops projects hidden since their last change, attaches
 * locally installed items and adds VCS information read from a settings file inside each project
 * directory. The merge and local-item steps return new lists, while markFavorites,
 * attachLocalItems and refreshProjects change the records they are given. Settings lookups are
 * cached in ProjectListManager.productInfos by file path, so each settings file is parsed at most
 * once per cache entry. The companion's string table is decoded when the class loads, before any
 * method can use it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.VcsRoot
import java.io.File
import java.time.Instant
import java.util.function.BiFunction

class ProjectListProcessor {

  fun mergeDuplicateProjects(projects: List<ProjectRecord>): List<ProjectRecord> {
    // Groups records by path key. The map from mutableMapOf keeps insertion order, so groups come
    // out in the order each path first appears; compute either appends to the existing group or
    // starts a new one.
    val mergedProjects = projects.fold(mutableMapOf<String, MutableList<ProjectRecord>>()) { merger, project ->
      //Windows can canonize the same path with different setting like case sensitivity. For Eg. path: c:\dev1 and C:\dev1 represent the same folder, but they are noticed as different paths
      val path = if (PlatformInfo.isWindowsOs()) {
        project.path.toLowerCase()
      }
      else {
        project.path
      }

      merger.compute(path,
          BiFunction { _, projectsForPath ->
            when {
              projectsForPath != null -> {
                projectsForPath += project
                projectsForPath
              }
              else -> mutableListOf(project)
            }
          }
      )
      merger
    }.values

    val deduplicatedProjectsList = mutableListOf<ProjectRecord>()
    mergedProjects.forEach { duplicates ->
      if (duplicates.size > 1) {
        // After sorting, the record that ProjectComparator ranks first becomes the base copy, and
        // the items of every other duplicate are added to it.
        duplicates.sortWith(ProjectComparator)
        val result = duplicates.first().copy()
        for (i in 1 until duplicates.size) {
          result.addAllItems(duplicates.toTypedArray()[i])
        }
        // The first installed item across the merged items decides the channel stored in state. If
        // none is installed, state keeps the value copied from the base record.
        for (toolboxItem in result.items) {
          if (toolboxItem.isInstalled) {
            result.state = ApplicationChannel(toolboxItem.id, toolboxItem.channelId)
            break
          }
        }
        // Items are cleared only after the state has been chosen from them, so merged records
        // leave with an empty item list, while single records keep theirs.
        result.clearItems()
        deduplicatedProjectsList.add(result)
      }
      else {
        deduplicatedProjectsList.add(duplicates.first().copy())
      }
    }
    return deduplicatedProjectsList
  }

  fun markFavorites(projects: List<ProjectRecord>, favorites: Set<String>): List<ProjectRecord> {
    // Sets isExpanded on every record, including false for non-favorites. Paths are matched
    // exactly, with no case folding.
    return projects.onEach {
      it.isExpanded = favorites.contains(it.path)
    }
  }

  fun filterHiddenProjects(
    projects: List<ProjectRecord>,
    hidden: Map<String, Instant>
  ): List<ProjectRecord> = projects.filter { project ->
    // A project stays visible only if it was modified after it was hidden
    val hideTime = hidden[project.path] ?: Instant.MIN
    hideTime < project.lastModified
  }

  fun attachLocalItems(localItems: List<InstalledItem>, projectsList: List<ProjectRecord>): List<ProjectRecord> {
    // Only the list is copied: addItem below changes the caller's record objects.
    val projects = projectsList.toMutableList()
    val items = mutableMapOf<String, List<InstalledItem>>()
    projects.forEach { project ->
          if (project.items.isNotEmpty()) {
            val itemId = project.items[0].id
            // The lookup result is cached per item id, so findItemForHost runs once for each
            // distinct first-item id, even when many projects share it.
            if (!items.containsKey(itemId)) {
              items[itemId] = ItemInstaller2.findItemForHost(localItems, itemId)
            }
            items[itemId]?.forEach {
              project.addItem(ToolboxItem.FACTORY.createItem(it.item))
            }
          }
        }
    return projects
  }

  fun refreshProjects(projects: List<ProjectRecord>) {
    projects.forEach {
      applySettings(it)
    }
  }

  private fun getProjectSettings(project: ProjectRecord): VcsRoot {
    val dir = File(project.path)
    // The settings file path is built from two constants of the string table under the project
    // directory.
    val gitDir = dir.resolve(strings[11]).resolve(strings[1])
    // The loader runs only when no entry exists for this absolute path. Its result, including
    // VcsRoot.default, is cached, so later refreshes do not read the file again.
    return ProjectListManager.productInfos.computeIfAbsent(
        gitDir.absolutePath,
        SettingsFileLoader(gitDir, project)
    )
  }

  private fun applySettings(project: ProjectRecord) {
    val vcsRoot = getProjectSettings(project)
    // Only a non-default root is added, so projects without a matching settings entry gain no
    // info.
    if (vcsRoot != VcsRoot.default)
      project.addInfo(vcsRoot)
  }

  companion object {
    // String constants are stored encoded and decoded once when the class loads
    private val strings: Array<String> = decodeStrings()

    /**
     * Walks the encoded buffer as a chain of length-prefixed chunks. The first length is given,
     * and each later length is the character that follows the previous chunk. When the first
     * buffer ends, a second buffer is read with its own key and start length, and then the loop
     * stops.
     */
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(12)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = '\u000c'.code
      var offset = -1
      var key = 22
      var lastBlock = false
      while (true) {
        offset++
        decoded[count++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = encoded[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        encoded = ""
        length = encoded.length
        chunkLength = '2'.code
        offset = -1
        key = 10
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get one extra XOR before the common decoding step.
        chars[0] = (chars[0].code xor 7).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each character is XORed with the key combined with a mask picked by its position modulo
        // 7.
        val mask = when (i % 7) {
          0 -> 19
          1 -> 68
          2 -> 62
          3 -> 72
          4 -> 26
          5 -> 80
          else -> 7
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
