// Stand-in for the DataReporter SDK (not served by any registry; the real one is native code):
// a file-backed queue handing batches to IReport.upload on one background thread.
package com.iget.datareporter

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DataReporter private constructor(uuid: String, cachePath: String, private val report: IReport) {
    private class Item(val time: Long, val data: ByteArray)

    private val file = File(cachePath, "$uuid.cache")
    private val pending = ArrayList<Item>()
    private var inFlight: List<Item>? = null
    private var inFlightId = 0L
    private var nextId = 1L
    private var retryAt: Long? = null
    private var started = false
    private var expiredSeconds = 7L * 24 * 3600
    private var reportCount = 10
    private var intervalMs = 60_000L
    private var fileMaxSize = 1024L * 1024
    private var retrySeconds = 60L
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "DataReporter-$uuid").apply { isDaemon = true }
    }

    init {
        runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                while (true) {
                    val time = input.readLong()
                    pending.add(Item(time, ByteArray(input.readInt()).also { input.readFully(it) }))
                }
            }
        }
    }

    @Synchronized fun setExpiredTime(seconds: Long) { expiredSeconds = seconds }
    @Synchronized fun setReportCount(count: Int) { reportCount = maxOf(1, count) }
    @Synchronized fun setReportingInterval(ms: Long) { intervalMs = maxOf(1L, ms) }
    @Synchronized fun setFileMaxSize(size: Long) { fileMaxSize = size }
    @Synchronized fun setRetryInterval(seconds: Long) { retrySeconds = seconds }

    @Synchronized fun start() {
        if (started) return
        started = true
        worker.scheduleWithFixedDelay({ send(1, true) }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
    }

    fun reaWaken() {
        worker.execute { send(1, false) }
    }

    @Synchronized fun push(data: ByteArray) {
        val item = Item(System.currentTimeMillis(), data)
        pending.add(item)
        var size = (inFlight.orEmpty() + pending).sumOf { 12L + it.data.size }
        if (size > fileMaxSize) {
            while (size > fileMaxSize && pending.isNotEmpty()) size -= 12L + pending.removeAt(0).data.size
            write(inFlight.orEmpty() + pending, false)
        } else {
            write(listOf(item), true)
        }
        if (pending.size >= reportCount) worker.execute { send(reportCount, true) }
    }

    @Synchronized fun uploadSucess(id: Long) {
        if (inFlight == null || id != inFlightId) return
        inFlight = null
        retryAt = null
        write(pending, false)
        if (pending.size >= reportCount) worker.execute { send(reportCount, true) }
    }

    @Synchronized fun uploadFailed(id: Long) {
        val batch = inFlight
        if (batch == null || id != inFlightId) return
        pending.addAll(0, batch)
        inFlight = null
        retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(retrySeconds)
        worker.schedule({ send(1, true) }, retrySeconds, TimeUnit.SECONDS)
    }

    private fun send(minCount: Int, honorRetryDelay: Boolean) {
        val (id, batch) = take(minCount, honorRetryDelay) ?: return
        try {
            report.upload(id, Array(batch.size) { batch[it].data })
        } catch (e: Exception) {
            uploadFailed(id)
        }
    }

    @Synchronized private fun take(minCount: Int, honorRetryDelay: Boolean): Pair<Long, List<Item>>? {
        val waitUntil = retryAt
        if (!started || inFlight != null) return null
        if (honorRetryDelay && waitUntil != null && System.nanoTime() - waitUntil < 0) return null
        val oldest = System.currentTimeMillis() - expiredSeconds * 1000
        if (pending.removeAll { it.time < oldest }) write(pending, false)
        if (pending.isEmpty() || pending.size < minCount) return null
        val batch = ArrayList(pending.subList(0, minOf(reportCount, pending.size)))
        pending.subList(0, batch.size).clear()
        inFlight = batch
        inFlightId = nextId++
        return inFlightId to batch
    }

    private fun write(items: List<Item>, append: Boolean) {
        runCatching {
            file.parentFile?.mkdirs()
            DataOutputStream(BufferedOutputStream(FileOutputStream(file, append))).use { out ->
                items.forEach { out.writeLong(it.time); out.writeInt(it.data.size); out.write(it.data) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun makeDataReporter(uuid: String, cachePath: String, encryptKey: String, report: IReport): DataReporter =
            DataReporter(uuid, cachePath, report)
    }
}
