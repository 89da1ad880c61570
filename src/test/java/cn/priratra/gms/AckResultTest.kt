/*
 * Drives TsAckResultUtils with hand-built ack arrays under Robolectric, covering both the failure
 * path and the success path.
 */
package cn.priratra.gms

import cn.priratra.gms.utils.TsAckResultUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An ack is (error, payload): the error's code and message reach the callback. */
@RunWith(RobolectricTestRunner::class)
class AckResultTest {
    @Test
    fun errorsAndSuccessOfAnAck() {
        val failed = Result<Void>()
        val error = JSONObject().put("code", 4).put("message", "peer is offline")
        // A JSONObject error makes execVoidResult return that error's code, 4, and pass both the
        // code and the message on to onFailure.
        assertEquals(4, TsAckResultUtils.execVoidResult(arrayOf(error), failed))
        assertEquals("4 peer is offline", failed.error().let { "${it.code} ${it.message}" })

        val done = Result<Void>()
        // A null first element means success: the return value is RESULT_SUCCESS, -261, and
        // checkResponseError reports no error.
        assertEquals(-261, TsAckResultUtils.execVoidResult(arrayOf(null, JSONObject()), done))
        done.get()
        assertFalse(TsAckResultUtils.checkResponseError(arrayOf(null, JSONObject()), "", Result<Void>()))
    }
}
