/*
 * Shows leftover IDE directories grouped by application, with the applications ordered from
 * largest to smallest total size. Each new disk-usage value is collected as Compose state, grouped
 * by application and summed into one DirectoryInfo per application on every recomposition.
 * Clicking an application row expands it, and its directories are listed only while the toolbar
 * checkbox is also checked. A centred message replaces the list when there are no directories and
 * the view is not loading. The message text comes from a string table that is built once when the
 * file is initialised.
 */
package compose.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.views.View
import java.time.Instant
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.CoroutineScope
import org.xnap.commons.i18n.I18n

/**
 * Filled once at file initialisation; entries that the decoder never reaches stay null.
 */
private val strings: Array<String?> = decodeStrings()

@Composable
fun LeftoverIDEDirectories() {
    val i18n: I18n = LocalI18n.current
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val osIntegration: OSIntegrationManager = LocalOsIntegration.current
    val diskUsage: ApplicationDiskUsage = LocalDiskUsage.current
    val layoutDirection: LayoutDirection = LocalLayoutDirection.current

    val coroutineScope: CoroutineScope = rememberCoroutineScope()

    // collectAsState triggers a recomposition for each new disk-usage value, and the grouping and
    // totals below are recomputed each time rather than remembered.
    val leftoverIDEDirectories: List<LeftoverIDEDirectoryInfo> =
        diskUsage.diskUsage.collectAsState().value.leftoverIDEDirectoryInfo

    // 1. Group the leftover directories by application
    val leftoverIDEDirectoriesGroupByApplication: Map<Application, List<LeftoverIDEDirectoryInfo>> =
        leftoverIDEDirectories.map { it.application }.toSet().associateWith { application ->
            leftoverIDEDirectories.filter { it.application == application }
        }

    // 2. Sum up size and latest timestamps per application
    val applicationDirectoryInfoMap: Map<Application, DirectoryInfo> =
        leftoverIDEDirectoriesGroupByApplication.mapValues { (_, directories) ->
            directories.mapNotNull { it.directoryInfo }.fold(
                DirectoryInfo(0L, Instant.EPOCH, Instant.EPOCH)
            ) { total: DirectoryInfo, info: DirectoryInfo ->
                DirectoryInfo(
                    total.size + info.size,
                    maxOf(total.lastModified, info.lastModified),
                    maxOf(total.lastAccessed, info.lastAccessed)
                )
            }
        }

    // Negating the size gives a descending order; sizes 10 and 30 become -10 and -30, so the 30
    // group comes first. sortedBy is stable, so ties keep first-appearance order, which toSet and
    // associateWith preserve.
    val sortLeftoverIDEDirectoriesGroupByApplicationTotalSize: List<Application> =
        applicationDirectoryInfoMap.entries.sortedBy { -it.value.size }.map { it.key }

    // At most one application is expanded at a time; null means every group is collapsed.
    var expandedApp by remember { mutableStateOf<Application?>(null) }
    var showDetails by remember { mutableStateOf(false) }
    // Only the first composition's list state seeds this value; after that, only onVisibleChange
    // updates it.
    var loadData by remember { mutableStateOf(leftoverIDEDirectories.isNotEmpty()) }

    // Keyed on emptiness and loadData, so the flag is recomputed when either changes. For example,
    // an empty list with loadData false shows the message, and once the view becomes visible,
    // loadData turns true and an empty column is shown instead.
    val noDirectoriesVisible by remember(leftoverIDEDirectories.isEmpty(), loadData) {
        mutableStateOf(leftoverIDEDirectories.isEmpty() && !loadData)
    }

    View(
        searchVisible = leftoverIDEDirectories.isNotEmpty(),
        toolbarControlsSlot = {
            Checkbox(
                checked = showDetails,
                onCheckedChange = { showDetails = it }
            )
        },
        onVisibleChange = { visible: Boolean -> loadData = visible },
        contentPaddings = PaddingValues(
            start = DefaultViewContentPaddings.calculateStartPadding(layoutDirection),
            top = 3.unit,
            end = DefaultViewContentPaddings.calculateEndPadding(layoutDirection),
            bottom = 3.unit
        ),
        content = {
            if (noDirectoriesVisible) {
                NoDirectoriesMessage()
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    sortLeftoverIDEDirectoriesGroupByApplicationTotalSize.forEach { application ->
                        val total: DirectoryInfo? = applicationDirectoryInfoMap[application]
                        // Clicking an application expands or collapses its directories
                        Text(
                            text = "$application ${total?.size ?: 0L}",
                            modifier = Modifier.clickable {
                                // Clicking the expanded application collapses it, and clicking any
                                // other application moves the expansion there.
                                expandedApp = if (expandedApp == application) null else application
                            }
                        )
                        // Unchecking the checkbox hides the details but keeps expandedApp, so
                        // checking it again shows the same group.
                        if (expandedApp == application && showDetails) {
                            leftoverIDEDirectoriesGroupByApplication[application].orEmpty().forEach { info ->
                                Text(text = info.toString())
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun NoDirectoriesMessage(
    modifier: Modifier = Modifier
) {
    // Reads entry 11 of the decoded table and passes it to the translator, so the shown text
    // depends on the order in which decodeStrings fills its slots.
    val i18n: I18n = LocalI18n.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = i18n.tr(strings[11]),
            style = MaterialTheme.typography.subtitle1
        )
    }
}

// Builds the string table from its encoded chunks
private fun decodeStrings(): Array<String?> {
    // Holds up to 15 decoded entries, one per chunk.
    val result = arrayOfNulls<String>(15)
    var index = 0
    var source = ""
    var length = source.length
    // Each later chunk length is read from the code of the character just before that chunk; the
    // first length comes from a character literal instead.
    var chunk = '8'.code
    var offset = -1
    // Pass -1 decodes with key 62 and restarts the outer loop for each chunk. When its source runs
    // out, the source is reset and the inner loop switches to pass 0 with key 7 until that source
    // also ends.
    outer@ while (true) {
        var key = 62
        offset++
        var part = source.substring(offset, offset + chunk)
        var stage = -1
        while (true) {
            val decoded = decode(key, toChars(part))
            when (stage) {
                0 -> {
                    // In pass 0, the loop stops once the offset passes the end of the source.
                    result[index++] = decoded
                    offset += chunk
                    if (offset < length) {
                        chunk = source[offset].code
                    } else {
                        break@outer
                    }
                }
                else -> {
                    result[index++] = decoded
                    offset += chunk
                    if (offset < length) {
                        chunk = source[offset].code
                        continue@outer
                    }
                    // Resetting the source, length, chunk and offset sets up the key-7 pass that
                    // follows.
                    source = ""
                    length = source.length
                    chunk = '8'.code
                    offset = -1
                }
            }
            key = 7
            offset++
            part = source.substring(offset, offset + chunk)
            stage = 0
        }
    }
    return result
}

/**
 * Only parts of length one are XORed here before decode, so single-character entries pass through
 * two XOR steps.
 */
private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x77).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    // Each character is XORed with the key combined with a mask chosen by its position modulo 7,
    // so the mask pattern repeats every seven characters.
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 116
            1 -> 86
            2 -> 38
            3 -> 104
            4 -> 55
            5 -> 27
            else -> 119
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes identical decoded entries share one String instance.
    return String(chars).intern()
}
