/*
 * Builds the internal settings section, a collapsible panel whose graphics API dropdown and three
 * toggles read current values from app settings and write changes back through the settings
 * manager's updateModel. Its labels come from two string arrays built once at file load:
 * decodeStrings splits each segment into length-prefixed chunks and passes each chunk to
 * decodeString. getAvailableGraphicsApi supplies the dropdown choices for the current OS.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import compose.appSettings
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings

import org.jetbrains.crystal.geometry.unit

import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

// Encoded string tables, decoded when first loaded.
private val sectionStrings: Array<String> =
	decodeStrings(5, "", 8, 123, "", 19, 4, 0x2a, intArrayOf(85, 94, 118, 16, 115, 2, 42))

private val contentStrings: Array<String> =
	decodeStrings(7, "", 24, 77, "", 22, 30, 0x44, intArrayOf(6, 4, 66, 103, 85, 8, 68))

/**
 * Reads settings, managers, translations and the navigator from composition locals once, so the
 * nested lambdas below capture them.
 */
@Composable
fun InternalSection() {
	val settings = appSettings.current
	val settingsManager = LocalSettingsManager.current
	val statisticsManager = LocalStatisticsManager.current
	val i18n = LocalI18n.current
	val navigator = localNavigator.current
	val snackbarManager = LocalSnackbarManager.current

	// Expanding the section records a statistics event that combines ExpandSection, the generator
	// supplied by CollapsibleSection and the Internal section tag.
	CollapsibleSection(
		i18n.tr(sectionStrings[0]),
		eventContent = { collectEvent: EventGenerator ->
			statisticsManager.event(
				Counters.UI.SelfSettings,
				EventAction.ExpandSection + collectEvent + EventSection.Internal
			)
		}
	) {

		// Keeps the default field paddings except for a bottom of 1.unit, with start and end
		// resolved for left-to-right layout.
		Field(
			paddings = PaddingValues(
				start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
				top = defaultFieldPaddings.calculateTopPadding(),
				end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
				bottom = 1.unit
			),
			trailing = {
				GraphicsApiDropdown(
					selected = settings.internal.graphicsApi,
					items = getAvailableGraphicsApi(),
					onSelected = { selectedApi ->
						settingsManager.updateModel(InternalSectionGraphicsApiSetter(selectedApi))
					}
				)
			}
		) {
			GraphicsApiLabel(i18n)
		}

		val strings = contentStrings
		// Each toggle shows one flag and writes only that flag back through updateModel when its
		// checked state changes.
		BooleanPreference(
			name = i18n.tr(strings[4]),
			isChecked = settings.ui.windowMode,
			onCheckChanged = { settingsManager.updateModel { ui.windowMode = it } }
		)

		BooleanPreference(
			name = i18n.tr(strings[6]),
			isChecked = settings.internal.showInstalledBuild,
			onCheckChanged = { settingsManager.updateModel { internal.showInstalledBuild = it } }
		)

		BooleanPreference(
			name = i18n.tr(strings[1]),
			isChecked = settings.internal.showManuallyInstalledBuild,
			onCheckChanged = { settingsManager.updateModel { internal.showManuallyInstalledBuild = it } }
		)

		Field {
			InternalDumpActions(i18n, statisticsManager, navigator, snackbarManager)
		}
	}
}

/**
 * Always returns three choices in this order: Default, then Metal on macOS or OpenGL elsewhere,
 * then Software, as a read-only copy.
 */
fun getAvailableGraphicsApi(): List<GraphicsApi> {
	return mutableListOf(GraphicsApi.Default).apply {
		if (OS.isMac()) {
			add(GraphicsApi.Metal)
		} else {
			add(GraphicsApi.OpenGL)
		}
		add(GraphicsApi.Software)
	}.toList()
}

// Each segment is a run of length-prefixed chunks; the first chunk's length is given separately.
private fun decodeStrings(
	count: Int,
	firstData: String, firstLength: Int, firstKey: Int,
	secondData: String, secondLength: Int, secondKey: Int,
	shortMask: Int, masks: IntArray
): Array<String> {
	// Strings fill the array in order, with every chunk of the first segment placed before those
	// of the second.
	val result = Array(count) { "" }
	var index = 0
	val segments = listOf(
		Triple(firstData, firstLength, firstKey),
		Triple(secondData, secondLength, secondKey)
	)
	for ((data, initialLength, key) in segments) {
		var position = 0
		var length = initialLength
		// The character right after each chunk holds the next chunk's length as its code. For
		// example, with initial length 3, characters 0 to 2 form the first chunk, character 3
		// gives the next length, and reading resumes at position 4.
		while (true) {
			result[index++] = decodeString(data.substring(position, position + length), key, shortMask, masks)
			position += length
			if (position >= data.length) break
			length = data[position].code
			position++
		}
	}
	return result
}

/**
 * A single-character string gets an extra XOR with shortMask first. Then each character is XORed
 * with key combined with masks[i % masks.size], so with seven masks the eighth character reuses
 * masks[0].
 */
private fun decodeString(encoded: String, key: Int, shortMask: Int, masks: IntArray): String {
	val chars = encoded.toCharArray()
	if (chars.size < 2) {
		chars[0] = (chars[0].code xor shortMask).toChar()
	}
	for (i in chars.indices) {
		chars[i] = (chars[i].code xor (key xor masks[i % masks.size])).toChar()
	}
	// Interning makes equal decoded strings share one instance.
	return String(chars).intern()
}
