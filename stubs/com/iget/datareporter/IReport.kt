// Stand-in for the DataReporter SDK's upload callback (the SDK is not served by any registry).
package com.iget.datareporter

interface IReport {
    fun upload(uploadId: Long, bs: Array<out ByteArray>?)
}
