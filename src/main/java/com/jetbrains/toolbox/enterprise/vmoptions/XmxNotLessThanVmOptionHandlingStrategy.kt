/*
 * Turns a policy marker into a plain Xmx setting within a batch of enterprise VM options; a marker
 * is a setting whose value starts with #TBE#-XmxNotLessThan. process compares the marker's size
 * with the current Xmx, with any plain Xmx in the same batch, and with the marker value from an
 * earlier policy run. It then either returns the batch as is or lets
 * applyXmxOptionDependingOnOtherXmxOptionsToApply append or swap in the Xmx setting.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

internal class XmxNotLessThanVmOptionHandlingStrategy : CustomVmOptionHandlingStrategy {
    private val xmxNotLessThanPrefix = "#TBE#-XmxNotLessThan"

    override fun process(
        enterpriseVmOptionsToAdd: List<EnterpriseSetting>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<VmOption>
    ): List<EnterpriseSetting> {
        // Only the first marker counts, and with no marker the batch is returned untouched.
        val xmxNotLessThanToAdd = enterpriseVmOptionsToAdd.firstOrNull { it.value.startsWith(xmxNotLessThanPrefix) }
            ?: return enterpriseVmOptionsToAdd

        val parsedUnknownVmOption = VmOption.createVmOption(xmxNotLessThanToAdd.value) as VmOption.Unknown
        val parsedEnterpriseVmOptionsToAdd: List<Pair<EnterpriseSetting, VmOption>> =
            enterpriseVmOptionsToAdd.map { it to VmOption.createVmOption(it.value) }

        val parsedXmxOptionToAdd: VmOption.Xmx = xmxNotLessThanToAdd.toXmx()

        // This is a plain Xmx in the same batch that isSameAs matches. The marker itself parses as
        // Unknown, so the type filter keeps it out.
        val otherParsedXmxOptionToAdd: VmOption.Xmx? = parsedEnterpriseVmOptionsToAdd.map { it.second }
            .filter { it.isSameAs(parsedXmxOptionToAdd) }
            .filterIsInstance<VmOption.Xmx>()
            .firstOrNull()

        // Maps that Xmx back to the setting it came from, so that setting can be removed later.
        val otherXmxOptionToAdd: EnterpriseSetting? =
            parsedEnterpriseVmOptionsToAdd.firstOrNull { it.second == otherParsedXmxOptionToAdd }
                ?.first

        // This is the marker recorded from an earlier enterprise run; comparing its value shows
        // whether this exact minimum was already applied.
        val existingEnterpriseUnknownXmxNotLessThan: VmOption.Unknown? =
            existingEnterpriseVmOptions.filter { it.isSameAs(parsedUnknownVmOption) }
                .filterIsInstance<VmOption.Unknown>().firstOrNull()

        val existingXmxVmOption: VmOption.Xmx? = existingVmOptions.firstOrNull { it is VmOption.Xmx } as VmOption.Xmx?

        if (existingXmxVmOption == null) {
            if (!xmxNotLessThanToAdd.forced
                && existingEnterpriseUnknownXmxNotLessThan != null
                && parsedUnknownVmOption.value == existingEnterpriseUnknownXmxNotLessThan.value
            ) {
                // the same non-forced value was already applied by enterprise policy, so it is not applied again
                return enterpriseVmOptionsToAdd
            }

            return applyXmxOptionDependingOnOtherXmxOptionsToApply(
                xmxNotLessThanToAdd,
                parsedXmxOptionToAdd,
                otherParsedXmxOptionToAdd,
                otherXmxOptionToAdd,
                enterpriseVmOptionsToAdd
            )
        }

        // Example: a current Xmx of 1g and a marker of 2g that was never applied before gives an
        // update. A current 4g, or the same non-forced 2g seen in the last run, leaves the batch
        // as is.
        return if (parsedXmxOptionToAdd > existingXmxVmOption
            && (xmxNotLessThanToAdd.forced ||
                    parsedUnknownVmOption.value != existingEnterpriseUnknownXmxNotLessThan?.value)
        ) {
            applyXmxOptionDependingOnOtherXmxOptionsToApply(
                xmxNotLessThanToAdd,
                parsedXmxOptionToAdd,
                otherParsedXmxOptionToAdd,
                otherXmxOptionToAdd,
                enterpriseVmOptionsToAdd
            )
        } else enterpriseVmOptionsToAdd
    }

    private fun applyXmxOptionDependingOnOtherXmxOptionsToApply(
        xmxNotLessThanToAdd: EnterpriseSetting,
        parsedXmxOptionToAdd: VmOption.Xmx,
        otherParsedXmxOptionToAdd: VmOption.Xmx?,
        otherXmxOptionToAdd: EnterpriseSetting?,
        enterpriseVmOptionsToAdd: List<EnterpriseSetting>
    ): List<EnterpriseSetting> = if (otherParsedXmxOptionToAdd == null) {
        // The marker setting stays in the list, and a copy of it built from the Xmx text, with
        // forced cleared, is appended.
        enterpriseVmOptionsToAdd + xmxNotLessThanToAdd.copy(parsedXmxOptionToAdd.toString(), forced = false)
    } else {
        if (otherParsedXmxOptionToAdd < parsedXmxOptionToAdd) {
            // A forced plain Xmx in the batch beats a non-forced minimum, even when it is smaller.
            // Otherwise the plain Xmx is removed and replaced by the minimum.
            if (otherXmxOptionToAdd!!.forced && !xmxNotLessThanToAdd.forced) {
                enterpriseVmOptionsToAdd
            } else {
                (enterpriseVmOptionsToAdd - otherXmxOptionToAdd) + xmxNotLessThanToAdd.copy(
                    parsedXmxOptionToAdd.toString(),
                    forced = false
                )
            }
        } else enterpriseVmOptionsToAdd // the other Xmx option already meets the minimum
    }

    /**
     * Everything after the first occurrence of the prefix is parsed, so #TBE#-XmxNotLessThan4g is
     * parsed from 4g.
     */
    private fun EnterpriseSetting.toXmx() = VmOption.createXmxOption(this.value.substringAfter(xmxNotLessThanPrefix))
}
