/*
 * Renders the leftover IDE directories grouped by application, with a confirmation dialog for
 * deleting one application's directories and another for deleting all of them. The class is itself
 * a composable function value, and invoke reads three MutableState values that it also hands to
 * the action objects it builds. When noDirectoriesVisibleState is set, only a placeholder message
 * is shown. Otherwise any pending dialogs are drawn first, then one block per application with its
 * directories. All visible text comes from a string table built once in the companion object and
 * passed through i18n.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsManager

import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea

import java.time.Instant

import jewel.Button
import org.jetbrains.crystal.geometry.unit

import kotlinx.coroutines.CoroutineScope

import org.xnap.commons.i18n.I18n

import com.jetbrains.toolbox.ui.humanizedRelativeTime

/**
 * groupedDirectoryInfos and combinedInfos are both looked up by the entries of applications. A key
 * missing from either map, or an empty directory list, simply hides that application.
 */
class LeftoverIDEDirectoriesContent(private val i18n: I18n,
                                    private val confirmDeleteAllState: MutableState<Boolean>,
                                    private val noDirectoriesVisibleState: MutableState<Boolean>,
                                    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>,
                                    private val groupedDirectoryInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, List<LeftoverIDEDirectoryInfo>>,
                                    private val statisticsManager: StatisticsManager,
                                    private val diskUsageManager: ApplicationDiskUsage,
                                    private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
                                    private val applications: List<LeftoverIDEDirectoryInfo.Companion.Application>,
                                    private val combinedInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, DirectoryInfo>,
                                    private val osIntegrationManager: OSIntegrationManager,
                                    private val localScope: CoroutineScope) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // This early return skips the dialogs as well as the list, so a pending confirmation is
        // not drawn while this flag is true.
        if (noDirectoriesVisibleState.value) {
            NoDirectoriesMessage()
            return
        }

        // The per-application dialog needs both a non-null application in confirmDeleteState and a
        // non-empty group for it; otherwise nothing is shown and the state keeps its value.
        confirmDeleteState.value?.let { application ->
            groupedDirectoryInfos[application].takeIf { !it.isNullOrEmpty() }?.let { leftoverDirectories ->
                Dialog(
                        title = i18n.tra(
                                i18n.trn(STRINGS[24], STRINGS[23], leftoverDirectories.size.toLong()),
                                STRINGS[25] to application.fullName
                        ),
                        message = i18n.tr(STRINGS[10]),
                        onConfirm = ConfirmDeleteAction(statisticsManager, application, leftoverDirectories, diskUsageManager, confirmDeleteState),
                        confirm = i18n.tr(STRINGS[30]),
                        dismiss = i18n.tr(STRINGS[9]),
                        onDismiss = DismissDeleteAction(application, confirmDeleteState)
                )
            }
        }

        // Both dialogs can be composed in the same pass if both states are set.
        if (confirmDeleteAllState.value) {
            Dialog(
                    title = i18n.tr(STRINGS[1]),
                    message = i18n.tr(STRINGS[3]),
                    onConfirm = ConfirmDeleteAllAction(statisticsManager, leftoverIDEDirectoryInfos, diskUsageManager, confirmDeleteAllState),
                    confirm = i18n.tr(STRINGS[16]),
                    dismiss = i18n.tr(STRINGS[0]),
                    onDismiss = remember(confirmDeleteAllState) { DismissDeleteAllAction(confirmDeleteAllState) }
            )
        }

        Column(Modifier.fillMaxWidth()) {
            // The index counts positions in applications, including skipped entries. So the spacer
            // test below depends on list position, not on how many blocks were actually drawn.
            applications.forEachIndexed { index, application ->
                val leftoverDirectories = groupedDirectoryInfos[application].takeIf { !it.isNullOrEmpty() } ?: return@forEachIndexed
                val applicationDirectory = combinedInfos[application] ?: return@forEachIndexed
                if (index > 0) {
                    Spacer(Modifier.height(2.unit))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the name and size column all width left over after the
                    // button row. alignByBaseline pairs it with the button row at the same parent
                    // level.
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.weight(1f).alignByBaseline()) {
                        Column {
                            Text(application.fullName, style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold))
                            Spacer(Modifier.height(0.75.unit))
                            Row(verticalAlignment = Alignment.Top) {
                                SecondaryText(humanFileSize(applicationDirectory.size, 1), style = MaterialTheme.typography.body2)
                                // Instant.EPOCH marks an unknown modification time, so the
                                // relative-time text and its spacer are omitted. The size is still
                                // shown.
                                if (applicationDirectory.lastModified != Instant.EPOCH) {
                                    Spacer(Modifier.width(1.unit))
                                    SecondaryText(
                                            i18n.tra(
                                                    STRINGS[8],
                                                    STRINGS[13] to humanizedRelativeTime(applicationDirectory.lastModified.toEpochMilli())
                                            ),
                                            style = MaterialTheme.typography.body2
                                    )
                                }
                            }
                        }
                    }
                    Row(Modifier.padding(start = 0.5.unit).alignByBaseline(), verticalAlignment = Alignment.Top) {
                        // DeleteDialogAction gets the application and confirmDeleteState, the
                        // state the dialog block near the top of invoke reads.
                        Button(
                                label = i18n.tr(STRINGS[15]),
                                onClick = DeleteDialogAction(application, confirmDeleteState),
                                small = true
                        )
                    }
                }
                // Each directory of the application gets its own row, with a tooltip built from
                // the directory and the managers. The label includes the platform file manager's
                // name.
                leftoverDirectories.forEach {
                    Spacer(Modifier.height(0.75.unit))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        TooltipArea(
                                i18n.tra(
                                        STRINGS[5],
                                        STRINGS[26] to osIntegrationManager.getFileManagerName()
                                ),
                                tooltipContent = DirectoryTooltipContent(it, statisticsManager, localScope, osIntegrationManager))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Built once when the companion is initialised. invoke addresses entries only by fixed
         * index, so the order produced by the decoder matters.
         */
        private val STRINGS: Array<String> = decodeStringTable()

        // Decodes the two encoded segments into the 33 entries of the string table.
        private fun decodeStringTable(): Array<String> {
            // The table has fixed capacity. Producing more than 33 chunks would make
            // strings[count++] throw ArrayIndexOutOfBoundsException.
            val strings = Array(33) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 6
            var index = -1
            var key = 21
            var secondSegment = false
            while (true) {
                // index starts at -1 so that this increment lands on the first chunk. On later
                // passes it steps over the length character read just before.
                index++
                val chunk = data.substring(index, index + chunkLength)
                strings[count++] = decodeChunk(key, scrambleChunk(chunk))
                index += chunkLength
                if (index < length) {
                    // Every chunk after the first is preceded by one character whose code is that
                    // chunk's length.
                    chunkLength = data[index].code
                    continue
                }
                // After the first segment ends, the state is reset for a second segment with its
                // own first chunk length (17) and key (71). The loop ends when the second segment
                // is exhausted.
                if (secondSegment) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = 17
                index = -1
                key = 71
                secondSegment = true
            }
            return strings
        }

        private fun scrambleChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x47, applied before
                // decodeChunk.
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over the character position. For example, position
                // 8 gives 8 % 7 = 1, mask 117.
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 117
                    2 -> 41
                    3 -> 70
                    4 -> 1
                    5 -> 55
                    else -> 71
                }
                // Each character is XORed with key xor mask. For key 21 at position 0 that is 21
                // xor 101 = 112. For key 71 at position 6 it is 71 xor 71 = 0, which leaves the
                // character unchanged.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical pooled instance, so equal decoded entries share one
            // String object.
            return String(chars).intern()
        }
    }
}
