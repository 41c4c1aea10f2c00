/*
 * Checks two helpers. AdUnitDestroyer, invoked with null or with any Throwable, calls destroy on
 * its ad unit each time, and throws ClassCastException for any other argument. The
 * PrebidSwitchMaps arrays hold one case number per enum ordinal: AdFormat's five values map to 1
 * through 5, while ResultCode's TIMEOUT and PREBID_SERVER_ERROR hold 0.
 */
package ads.prebid

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.prebid.mobile.api.original.PrebidAdUnit

class PrebidHelpersTest {
    @Test
    fun adUnitDestroyerDestroysOnNullOrThrowableOnly() {
        var destroyed = 0
        // The anonymous subclass counts destroy calls, so the test can tell that only the null and
        // Throwable calls reached it.
        val destroyer = AdUnitDestroyer(object : PrebidAdUnit("config") {
            override fun destroy() { destroyed++ }
        })
        destroyer.invoke(null)
        destroyer.invoke(IllegalStateException())
        assertThrows(ClassCastException::class.java) { destroyer.invoke("not a throwable") }
        assertEquals(2, destroyed)
    }

    @Test
    fun switchMapsHoldCaseNumbersByOrdinal() {
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5), PrebidSwitchMaps.`$SwitchMap$com$rennovia$core$request$AdFormat`)
        assertArrayEquals(intArrayOf(1, 2, 0, 0), PrebidSwitchMaps.`$SwitchMap$org$prebid$mobile$ResultCode`)
    }
}
