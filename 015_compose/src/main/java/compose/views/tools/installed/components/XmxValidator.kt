package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Validation and application for the XMX (maximum Java heap) value.
 *
 * The typed value is valid when it is a number not below the default XMX
 * normalized through `normalizeXmx()`. The result is stored in the
 * validity state; invalid values dispatch no update.
 *
 * On successful validation, dispatches `applySettingsModel()` with the
 * new XMX value to persist it via the ApplicationManager backend.
 */
internal class XmxValidator(
    private val intellijSettings: IntelliJModel,
    private val isValidXmx: MutableState<Boolean>,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val xmx = value.toLongOrNull()
        isValidXmx.value = xmx != null && xmx >= normalizeXmx(intellijSettings.defaultXmx)
        if (isValidXmx.value) {
            GlobalScope.launch {
                applicationManager.applyXmxSettings(
                    tool,
                    intellijSettings,
                    xmx
                )
            }
        }
    }

}
