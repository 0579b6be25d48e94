package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

    /**
     * Copies everything left in the input to the output and flushes it. Neither stream is closed.
     */
    @Throws(IOException::class)
    fun copy(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(65536)
        var total = 0L
        var read = input.read(buffer)
        while (read != -1) {
            output.write(buffer, 0, read)
            total += read
            read = input.read(buffer)
        }
        output.flush()
        return total
    }
}
