package com.Brileren.supremoplay

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class JogosServiceTest {
    @Before fun standIn() = standin.StandIn.start()

    @Test fun todaysGamesFromTheConfiguredFeed() = runBlocking {
        val jogos = JogosService(RuntimeEnvironment.getApplication()).getJogosDodia()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(4, jogos.size)
        assertTrue(jogos.all { it.dataJogo == today })
    }
}
