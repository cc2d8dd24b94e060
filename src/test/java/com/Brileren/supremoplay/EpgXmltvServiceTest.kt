/*
 * Tests EpgXmltvService against panel1.example with the demo account. downloadAndParse maps each
 * stream id, as a string, to its programmes, found through the channel's guide id. Handing that
 * map to saveToCache fills the given memory map, and needsRefresh turns from true to false.
 */
package com.Brileren.supremoplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgXmltvServiceTest {
    private val server = "http://panel1.example:8080"

    @Before fun standIn() = standin.StandIn.start()

    /**
     * Only the stream id and guide id are set; a null or empty guide id means the channel has no
     * guide to match.
     */
    private fun channel(id: Int, epg: String?) = LiveStream(streamId = id, epgChannelId = epg)

    @Test fun downloadsParsesAndCachesTheGuide() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(EpgXmltvService.needsRefresh(context))
        val guide = EpgXmltvService.downloadAndParse(server, "demo", "demo123",
            listOf(channel(501, "arena1.br"), channel(504, "redenorte.br"), channel(508, "redenorte.br"), channel(506, null)))!!
        val arena = guide.getValue("501")
        assertTrue(arena.isNotEmpty())
        // Programmes must already be in start order.
        assertEquals(arena.sortedBy { it.startMillis }, arena)
        // At least one programme must span the current time, as an on-now lookup needs.
        assertTrue(arena.any { it.startMillis <= System.currentTimeMillis() && System.currentTimeMillis() < it.endMillis })
        assertTrue(guide.getValue("504").isNotEmpty())
        assertEquals(guide.getValue("504"), guide.getValue("508")) // the HD variant shares the guide id
        // A channel with a null guide id gets no key at all, rather than an empty list.
        assertFalse(guide.containsKey("506"))

        val memory = mutableMapOf<String, List<EpgProgram>>()
        // The last map argument is passed empty and not checked afterwards.
        EpgXmltvService.saveToCache(context, guide, memory, mutableMapOf())
        assertEquals(arena, memory["501"])
        assertFalse(EpgXmltvService.needsRefresh(context))
    }

    @Test fun refusedAccountOrNoGuideIdsGiveNull() {
        assertNull(EpgXmltvService.downloadAndParse(server, "demo", "wrong", listOf(channel(501, "arena1.br"))))
        // When no channel has a usable guide id the result is null, not an empty map.
        assertNull(EpgXmltvService.downloadAndParse(server, "demo", "demo123", listOf(channel(506, ""))))
    }
}
