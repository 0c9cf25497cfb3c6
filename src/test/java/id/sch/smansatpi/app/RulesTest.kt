/*
 * Plain JUnit checks, without Android, that only https on the portal host counts as internal and
 * that splash selection avoids the last index.
 */
package id.sch.smansatpi.app

import org.junit.Assert.*
import org.junit.Test

class RulesTest {
    @Test
    fun onlyHttpsOnThePortalHostIsInternal() {
        assertTrue(NavigationPolicy.isInternal("HTTPS://LMS.school-portal.example/course"))
        val outside = listOf("http://lms.school-portal.example/", "https://lms.school-portal.example.evil/", "https:// x")
        assertFalse(outside.any(NavigationPolicy::isInternal))
    }

    @Test
    fun splashSelectionSkipsTheLastIndex() {
        // With last index 2 of 4, draws 0, 1 and 2 give 0, 1 and 3, so draws at or above the last
        // index move up by one.
        assertEquals(listOf(0, 1, 3), (0..2).map { draw -> SplashSelector.select(4, 2) { draw } })
        assertEquals(3, SplashSelector.select(4, 7) { 3 })
        assertEquals(0, SplashSelector.select(1, 0) { 1 })
    }
}
