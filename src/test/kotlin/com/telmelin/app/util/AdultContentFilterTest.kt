/*
 * Checks that AdultContentFilter.isAdult ignores the blank entry in a genre string such as "Drama,
 * ". A listed genre or a word in the title must still flag a title.
 */
package com.telmelin.app.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdultContentFilterTest {
    @Test
    fun blankListEntriesMatchNothingWhileRealEntriesStillMatch() {
        assertFalse(AdultContentFilter.isAdult("Ocean Drift", "Drama, ", "ocean-drift", "https://media-host.example/c.jpg"))
        assertTrue(AdultContentFilter.isAdult("Night Story", "Drama, Erotic"))
        assertTrue(AdultContentFilter.isAdult("Some XXX Tape"))
    }
}
