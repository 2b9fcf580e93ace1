/*
 * Samples system CPU load and JVM heap and non-heap memory usage into bounded queues, then reports
 * averages and maxima. updatePerformanceData must be called first to fill the queues: CPU is
 * sampled on every call, and memory only when cpuOnly is false. dumpCpuPerformance and dumpMemory
 * write the aggregates into the given field objects and leave a field unset when it has no usable
 * data. logMetrics formats the same data into log lines, using a string table that the companion
 * object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.CpuPerformance
import com.jetbrains.toolbox.fus.FusFieldDescriptions.MemoryPerformance
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale
import org.tinylog.kotlin.Logger

class PerformanceMetricsImpl(
  private val cpuMonitor: OperatingSystemMXBean = (ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean),
  private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean()
) : PerformanceMetrics {
  /**
   * Capacity 10 * 20 = 200 samples; the memory queues use EvictingQueue's default capacity
   * instead.
   */
  private val myCpuValues = EvictingQueue<Double>(10 * 20)
  private val myHeapMemoryValues: EvictingQueue<MemoryUsage> = EvictingQueue<MemoryUsage>()
  private val myNonHeapMemoryValues: EvictingQueue<MemoryUsage> = EvictingQueue<MemoryUsage>()

  private fun averageCpu(): String {
    // NaN samples are dropped first; if none remain, average() of the empty list is NaN, and NaN
    // is what gets formatted.
    return analyticsString(myCpuValues.elements.filterNot { it.isNaN() }.average())
  }

  private fun cpuTime(): String {
    // Nanoseconds to seconds, e.g. 2_500_000_000 becomes 2.5.
    return analyticsString(cpuMonitor.getProcessCpuTime() / 1000000000.0)
  }

  private fun systemLoadAverage(): Double {
    return cpuMonitor.getSystemLoadAverage()
  }

  private fun averageHeap(): String {
    val elements: List<MemoryUsage> = myHeapMemoryValues.elements
    // An empty queue averages to NaN, which is passed straight to humanMemorySize.
    return humanMemorySize(elements.map { it.getUsed() }.average())
  }

  private fun averageNonHeap(): String {
    val elements: List<MemoryUsage> = myNonHeapMemoryValues.elements
    return humanMemorySize(elements.map { it.getUsed() }.average())
  }

  override fun updatePerformanceData(cpuOnly: Boolean) {
    // This runs before the cpuOnly check, so CPU-only calls still add to the CPU history.
    myCpuValues.push(cpuMonitor.getSystemCpuLoad())
    if (cpuOnly) return

    // A null usage is skipped, so nothing is pushed in its place.
    memoryMonitor.getHeapMemoryUsage()?.let { myHeapMemoryValues.push(it) }
    memoryMonitor.getNonHeapMemoryUsage()?.let { myNonHeapMemoryValues.push(it) }
  }


  override fun dumpMemory(to: MemoryPerformance) {
    // Each field is assigned only when its queue has samples; otherwise any earlier value on `to`
    // stays.
    average(myHeapMemoryValues)?.let { to.averageHeap = humanMemorySize(it.toDouble(), withSpace = false) }
    average(myNonHeapMemoryValues)?.let { to.averageNonHeap = humanMemorySize(it.toDouble(), withSpace = false) }

    max(myHeapMemoryValues)?.let { to.maxHeap = humanMemorySize(it, withSpace = false) }
    max(myNonHeapMemoryValues)?.let { to.maxNonHeap = humanMemorySize(it, withSpace = false) }
  }

  /**
   * MemoryUsage reports -1 for an undefined max, so those samples are excluded; returns null when
   * no sample has a defined max.
   */
  private fun max(queue: EvictingQueue<MemoryUsage>) = queue.elements.map { it.max }.filterNot{ it == -1L }.maxOrNull()

  override fun dumpCpuPerformance(to: CpuPerformance) {
    val cpuTimeNanos = cpuMonitor.getProcessCpuTime()
    // Negative (-1.0) and NaN loads mark unavailable readings; e.g. [0.2, NaN, 0.4] averages to
    // 0.3, while an all-invalid history gives NaN and averageUsage is not set.
    myCpuValues.elements.filterNot { it.isNaN() || it == -1.0 }.average().takeIf { !it.isNaN() }?.let { to.averageUsage = it.toFloat() }
    // -1 means process CPU time is unsupported, and then cpuTime is left unset.
    if (cpuTimeNanos != -1L) to.cpuTime = (cpuTimeNanos / 1000000000.0).toFloat()
  }

  /**
   * An empty queue gives NaN, turned into null so callers skip the field.
   */
  private fun average(queue: EvictingQueue<MemoryUsage>) = queue.elements.map { it.used }.average().takeIf { !it.isNaN() }

  override fun logMetrics() {
    val averageCpu = averageCpu()
    val cpuTime = cpuTime()
    val systemLoadAverage = systemLoadAverage()

    // The message text comes from table entries placed around the values; trimIndent strips their
    // shared indentation.
    Logger.info(
      (strings[10] + averageCpu + strings[17] + cpuTime + strings[11] + systemLoadAverage + strings[13]).trimIndent()
    )

    val averageHeap = averageHeap()
    val averageNonHeap = averageNonHeap()

    Logger.info(
      (strings[0] + averageHeap + strings[7] + averageNonHeap + strings[15]).trimIndent()
    )

    if (myHeapMemoryValues.elements.isNotEmpty() && myHeapMemoryValues.elements.isNotEmpty()) {
      // Only the first retained sample of each queue supplies the max shown here.
      val heapMax = humanMemorySize(myHeapMemoryValues.elements.get(0).getMax())
      val nonHeapMax = humanMemorySize(myNonHeapMemoryValues.elements.get(0).getMax())

      Logger.info(
        (strings[3] + heapMax + strings[14] + nonHeapMax + strings[5]).trimIndent()
      )
    }
  }

  private fun analyticsString(value: Double): String {
    // Locale.ENGLISH keeps '.' as the decimal separator whatever the default locale is.
    return String.format(Locale.ENGLISH, strings[12]!!, value)
  }

  companion object {
    private val strings: Array<String?> = decodeStrings()

    // Each segment starts with a chunk of fixed length; every following chunk is preceded by a char holding its length
    private fun decodeStrings(): Array<String?> {
      // 18 slots, filled in order by count across both segments.
      val table = arrayOfNulls<String>(18)
      var count = 0
      // Each triple gives the segment data, its first chunk length and the XOR key used for every
      // chunk in it.
      for ((data, firstLength, key) in listOf(Triple("", 36, 17), Triple("", 17, 73))) {
        var length = firstLength
        var index = 0
        while (true) {
          table[count++] = decodeString(key, toMaskedChars(data.substring(index, index + length)))
          index += length
          // The loop stops when index reaches or passes the end, so a segment is expected to end
          // on a chunk boundary.
          if (index >= data.length) break
          length = data[index].code
          index++
        }
      }
      return table
    }

    private fun toMaskedChars(data: String): CharArray {
      val chars = data.toCharArray()
      if (chars.size < 2) {
        // A single-character chunk gets an extra XOR with 0x7b before the positional masks.
        chars[0] = (chars[0].code xor 0x7b).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 positions; XORing with key xor mask is self-inverse, so
        // applying it twice restores the input.
        val mask = when (index % 7) {
          0 -> 36
          1 -> 28
          2 -> 112
          3 -> 68
          4 -> 5
          5 -> 22
          else -> 123
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
