package app.share.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareDataTest {
    @Test
    fun fromMap() {
        assertNull(ShareData.fromMap(emptyMap()))
        assertEquals(-1, ShareData.fromMap(mapOf("type" to "1"))!!.type)
        val b = byteArrayOf(1)
        val d = ShareData.fromMap(mapOf("type" to 2, "text" to "t", "image" to "i", "imageData" to b, "thumb" to "h",
            "thumbData" to b, "url" to "u", "title" to "ti", "description" to "de"))!!
        assertEquals(ShareData(2, "t", "i", b, "h", b, "u", "ti", "de"), d)
        assertEquals("ti" to "de", d.title to d.description)
    }
}
