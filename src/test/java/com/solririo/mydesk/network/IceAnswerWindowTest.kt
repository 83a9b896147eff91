/*
 * Tests when IceAnswerWindow lets the answer go out, judging by the candidate kinds in the local
 * SDP and the milliseconds passed. null means keep waiting; a number is how long to wait yet.
 */
package com.solririo.mydesk.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IceAnswerWindowTest {
    private fun sdp(vararg kinds: String) = "v=0\n" + kinds.joinToString("") { "a=candidate:1 1 udp 1 local 9 typ $it\n" }

    @Test
    fun answersWhenWantedCandidatesSettleOrAtTheDeadline() {
        val window = IceAnswerWindow(listOf("stun:stun.example:3478"), relayOnly = false)
        assertNull(window.delayMs(sdp(), 1_000))
        // With a STUN server and only a host candidate at 1_000 ms, it gives 3_000 ms.
        assertEquals(3_000L, window.delayMs(sdp("host"), 1_000))
        // srflx first appears at 2_000 and a 250 ms settle period starts: 100 remain at 2_150 and
        // none at 2_250.
        assertEquals(250L, window.delayMs(sdp("host", "srflx"), 2_000))
        assertEquals(100L, window.delayMs(sdp("host", "srflx"), 2_150))
        assertEquals(0L, window.delayMs(sdp("host", "srflx"), 2_250))
        val late = IceAnswerWindow(listOf("turn:turn.example"), relayOnly = false)
        assertEquals(3_000L, late.delayMs(sdp("host"), 0))
        // With TURN, host and srflx alone are not enough; the answer goes at 3_000, the deadline.
        assertEquals(0L, late.delayMs(sdp("host", "srflx"), 3_000))
    }

    @Test
    fun answersAtOnceWithoutStunOrTurn() {
        // No stun or turn URL means nothing to wait for, so it answers at once.
        assertEquals(0L, IceAnswerWindow(listOf("https://backend.example"), relayOnly = false).delayMs(sdp("host"), 0))
    }

    @Test
    fun relayOnlyWaitsForRelayCandidatesAlone() {
        // relayOnly ignores the host candidate and keeps waiting.
        assertNull(IceAnswerWindow(emptyList(), relayOnly = true).delayMs(sdp("host"), 0))
    }

    @Test
    fun candidateKindIsTheWordAfterTyp() {
        assertEquals("prflx", iceCandidateKind("a=candidate:1 1 udp 1 local 9 typ prflx raddr local"))
        assertEquals("unknown", iceCandidateKind("a=candidate:1 1 udp 1 local 9 typ other"))
        assertEquals("unknown", iceCandidateKind("a=candidate:1 1 udp 1 local 9"))
    }
}
