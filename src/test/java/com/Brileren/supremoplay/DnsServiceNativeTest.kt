/*
 * Starts StandIn and checks that DnsServiceNative.fetchActive returns just two entries, panel2
 * first then panel1, with priorities 5 and 1.
 */
package com.Brileren.supremoplay

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsServiceNativeTest {
    @Before fun standIn() = standin.StandIn.start()

    @Test fun fetchesOnlyActiveEntriesWithTheirPriorities() = runBlocking {
        val entries = DnsServiceNative.fetchActive()
        // Strips scheme and port so only host names are compared.
        assertEquals(listOf("panel2.example", "panel1.example"), entries.map { it.domain.substringAfter("://").substringBefore(':') })
        // a number and a numeric string
        assertEquals(listOf(5, 1), entries.map { it.priority })
    }
}
