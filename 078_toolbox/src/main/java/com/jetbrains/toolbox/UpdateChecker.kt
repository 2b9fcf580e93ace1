package com.jetbrains.toolbox

import java.time.Instant

import org.tinylog.a.W7

/**
 * Triggers update checks and publishes the reasons they were triggered.
 */
class UpdateChecker(
	private val settings: SettingsStore,
	private val network: NetworkService,
	private val updater: UpdateService,
	applicationState: ApplicationState,
	productRepository: ProductRepository,
	licenseProvider: LicenseProvider
) {

	init {
		settings.getState().addListener(SettingsListener(this))
		network.getStateFlow().addListener(NetworkListener(this))
		productRepository.getEntries().addListener(ProductListener(this))
		applicationState.getStateFlow().addListener(ApplicationListener(this))
		licenseProvider.getUpdateFlow().addListener(LicenseListener(this))
	}

	private val reasonBus = Signal<CheckReason>()
	private var lastCheck = Instant.now()

	/**
	 * @return A [ReadableSignal] with the reasons why the update check was triggered.
	 */
	fun getReasons(): ReadableSignal<CheckReason> = reasonBus.getFlow()

	/**
	 * A [Signal] with the reasons why the update check was triggered.
	 */
	fun getReasonBus(): Signal<CheckReason> = reasonBus

	/**
	 * Run the check for updates.
	 *
	 * Within [RUN_CHECK_DELAY_SECONDS] of the last check, a later check is posted instead,
	 * except for window shown, scheduled update and before download reasons.
	 *
	 * @param reason the reason the check was triggered
	 */
	fun requestCheck(reason: CheckReason) {
		if (reason == CheckReason.USER_REQUEST || !lastCheck.plusSeconds(RUN_CHECK_DELAY_SECONDS).isAfter(Instant.now())) {
			lastCheck = Instant.now()
			EventBus.launch(RunCheckTask(this, reason))
		} else {
			if (reason == CheckReason.WINDOW_SHOWN ||
				reason == CheckReason.SCHEDULED_UPDATE ||
				reason == CheckReason.BEFORE_DOWNLOAD
			) return
			scheduleCheck(reason)
		}
	}

	private fun scheduleCheck(reason: CheckReason) {
		EventBus.launch(PostCheckTask(this, reason))
	}

	/**
	 * @param listener the listener to register
	 */
	fun addListener(listener: (ResultPayload) -> Unit) {
		EventBus.launch(ListenerRegistration(this, listener))
	}

	private fun runCheck(reason: CheckReason) {
		val startTime = System.currentTimeMillis()
		updater.requestCheck(reason)
		val elapsed = System.currentTimeMillis() - startTime
		W7.i.a("${STRINGS[6]}$elapsed${STRINGS[9]}$reason")
	}

	companion object {

		/**
		 * The time in seconds which is the minimum between 2 check requests.
		 */
		private const val RUN_CHECK_DELAY_SECONDS = 5 * 60L              // 5 minutes delay

		private val MASK_KEYS = intArrayOf(47, 96, 93, 47, 99, 65, 76)

		private val STRINGS: Array<String> = decodeStrings()

		// Two packed blobs, each chunk after the first is preceded by a character holding its length
		private fun decodeStrings(): Array<String> {
			val strings = ArrayList<String>(10)
			unpack("", 3, 107, strings)
			unpack("", 6, 70, strings)
			return strings.toTypedArray()
		}

		private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
			var offset = 0
			var chunkLength = firstLength
			while (true) {
				into.add(decode(key, mask(blob.substring(offset, offset + chunkLength))))
				offset += chunkLength
				if (offset >= blob.length) return
				chunkLength = blob[offset].code
				offset++
			}
		}

		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x4c).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				chars[i] = (chars[i].code xor (key xor MASK_KEYS[i % 7])).toChar()
			}
			return String(chars).intern()
		}
	}
}
