/*
 * Drives voice calls end to end through MainActivity under Robolectric, with the test acting as
 * the remote family member through TestFamily and TestPeer. start builds the family, registers the
 * peer in a chosen time zone, links the app, sets the microphone permission and launches the
 * activity. Helpers wait on screen text or on CallManager.state() while the main looper is pumped.
 * The peer's await skips signals until the wanted type comes. Each test exchanges offer, answer,
 * busy and hangup signals and checks both the screen and CallManager.
 */
package eu.galrofen.rodnya

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.call.CallManager.State
import eu.galrofen.rodnya.call.CallSignal
import eu.galrofen.rodnya.call.ConnectionStateTask
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.service.CallActionReceiver
import eu.galrofen.rodnya.testing.TestFamily
import eu.galrofen.rodnya.testing.TestPeer
import eu.galrofen.rodnya.testing.resetApp
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection.PeerConnectionState

/** Звонки через MainActivity; тест играет собеседника через релей и настоящие сигналы. */
@RunWith(AndroidJUnit4::class)
class CallTest {
    /**
     * An empty rule, because start launches the activity through ActivityScenario rather than
     * through the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Nullable so tearDown can close it safely.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    private lateinit var fam: TestFamily
    private lateinit var peter: TestPeer

    // работа GlobalSnapshotManager: его корутина в Robolectric живёт лишь в первом тесте класса,
    // а без неё записи состояния вне композиции (CallManager.ui) не применяются и Compose не затихает
    private val writes = Snapshot.registerGlobalWriteObserver { CallManager.main.post { Snapshot.sendApplyNotifications() } }

    /**
     * The activity is closed before app and family state are reset. JUnit makes a new instance for
     * each test, so each write observer is disposed at the end of its own test.
     */
    @After fun tearDown() { scenario?.close(); resetApp(); fam.close(); writes.dispose() }

    /**
     * Resolves string resources against the application, so texts match what the screen shows.
     */
    private fun s(id: Int) = app.getString(id)
    // waitForIdle крутит главный looper: туда релей и движок звонка шлют свои события
    private fun until(c: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); c() }
    /**
     * Substring match, so longer texts that contain t also count. Nodes are fetched rather than
     * asserted, so a missing node gives false instead of failing.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = until { shown(t) }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * Compares against CallManager directly, not the screen.
     */
    private fun waitState(st: State) = until { CallManager.state() == st }

    // собеседник в поясе, где сейчас ночь (0–5 ч) или день (10–19 ч)
    private fun zone(night: Boolean) = TimeZone.getAvailableIDs().first {
        // first() takes the first zone in getAvailableIDs order whose current hour matches.
        val h = Calendar.getInstance(TimeZone.getTimeZone(it)).get(Calendar.HOUR_OF_DAY)
        // For example, at 12:00 UTC a zone at UTC+14 reads 2 and counts as night, while UTC itself
        // reads 12 and counts as day.
        if (night) h in 0..5 else h in 10..19
    }

    /**
     * Extra names add more family members. night picks the peer's zone, and mic grants or denies
     * RECORD_AUDIO before launch.
     */
    private fun start(vararg more: String, night: Boolean = false, mic: Boolean = true) {
        fam = TestFamily("Петя", *more)
        peter = fam.peer("Петя").also { it.register(zone(night)) }
        // Links the app before launch, so MainActivity starts on the linked screen rather than
        // onboarding.
        fam.linkApp()
        if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // onActivity blocks until it has run on the main thread, so activity is set before start
        // returns.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * Waits for the contact name and clicks the first matching node, since the name may appear
     * more than once.
     */
    private fun openChat() { waitText("Петя"); rule.onAllNodesWithText("Петя")[0].performClick() }

    private fun TestPeer.await(type: CallSignal.Type): CallSignal {
        // Blocks on awaitSignal and drops signals of other types; it returns only with a matching
        // signal.
        while (true) awaitSignal().let { if (it.type == type) return it }
    }

    /**
     * A minimal audio SDP with one opus payload type, used for every answer and offer the peer
     * sends.
     */
    private fun sdp() = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"

    // звоним Пете кнопкой чата; Петя получает запрос
    private fun callPeter(): CallSignal {
        openChat()
        // The call button is found by its content description.
        rule.onNodeWithContentDescription(s(R.string.call)).performClick()
        // The offer is returned so later steps can reuse its callId and SDP.
        return peter.await(CallSignal.Type.OFFER)
    }

    private fun peterAnswers(offer: CallSignal) {
        // Answers with the offer's callId, then waits for CallManager to reach ACTIVE.
        peter.sendSignal(fam.appId, CallSignal(CallSignal.Type.ANSWER, offer.callId, sdp()))
        waitState(State.ACTIVE)
    }

    private fun peterCalls(id: String) {
        // The offer carries a name for the caller; the helper returns once the app is in INCOMING.
        peter.sendSignal(fam.appId, CallSignal(CallSignal.Type.OFFER, id, sdp(), name = "Петя"))
        waitState(State.INCOMING)
    }

    @Test fun outgoingCallIsAnsweredAndHungUp() {
        start()
        val offer = callPeter()
        assertEquals("Я", offer.name)
        // The app's offer SDP must carry this fmtp line for payload 111. Only the prefix is
        // checked, so any bitrate value passes.
        assertTrue(offer.sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate="))
        waitText(s(R.string.call_outgoing))
        peterAnswers(offer)
        waitText(s(R.string.call_active))
        click(s(R.string.call_hangup))
        assertEquals(offer.callId, peter.await(CallSignal.Type.HANGUP).callId)
        waitText(s(R.string.call_you_called))
    }

    @Test fun nightWarningComesFirst() {
        start(night = true)
        openChat()
        rule.onNodeWithContentDescription(s(R.string.call)).performClick()
        waitText(s(R.string.night_call_title))
        // While the night warning shows, no call has started yet. Only the yes button sends the
        // offer.
        assertEquals(State.IDLE, CallManager.state())
        click(s(R.string.night_call_yes))
        assertEquals(CallSignal.Type.OFFER, peter.await(CallSignal.Type.OFFER).type)
    }

    @Test fun incomingCallAnsweredByScreenAndNotificationThenDeclined() {
        start()
        openChat()
        peterCalls("c1")
        waitText(s(R.string.call_incoming))
        // An incoming call sets showWhenLocked on the activity; a later assertion checks it is
        // cleared once the call ends.
        assertTrue(shadowOf(activity).showWhenLocked)
        click(s(R.string.call_answer))
        assertEquals("c1", peter.await(CallSignal.Type.ANSWER).callId)
        waitState(State.ACTIVE)
        // A hangup from the peer ends an active call and leaves an incoming-call log entry.
        peter.sendSignal(fam.appId, CallSignal(CallSignal.Type.HANGUP, "c1"))
        waitState(State.ENDED)
        waitText(s(R.string.call_incoming_log))
        assertFalse(shadowOf(activity).showWhenLocked)   // звонок кончился — не поверх блокировки

        peterCalls("c2")
        // The answer action is delivered twice, as a double press. The test still expects an
        // answer for c2 and an active call.
        repeat(2) { CallActionReceiver().onReceive(app, Intent(CallActionReceiver.ACTION_ANSWER)) }   // двойное нажатие
        assertEquals("c2", peter.await(CallSignal.Type.ANSWER).callId)
        waitState(State.ACTIVE)
        click(s(R.string.call_hangup))
        peter.await(CallSignal.Type.HANGUP)

        peterCalls("c3")
        // Declining sends HANGUP with the incoming callId and logs the call as missed.
        click(s(R.string.call_decline))
        assertEquals("c3", peter.await(CallSignal.Type.HANGUP).callId)
        waitText(s(R.string.call_missed_in))
    }

    @Test fun busyBothWays() {
        // A second family member is created so that member can call during the outgoing call.
        start("Маша")
        val offer = callPeter()
        val masha = fam.peer("Маша")
        masha.sendSignal(fam.appId, CallSignal(CallSignal.Type.OFFER, "m1", sdp(), name = "Маша"))
        // A second offer during an outgoing call gets BUSY back, and the outgoing state is kept.
        assertEquals("m1", masha.await(CallSignal.Type.BUSY).callId)
        assertEquals(State.OUTGOING, CallManager.state())
        peter.sendSignal(fam.appId, CallSignal(CallSignal.Type.BUSY, offer.callId))
        waitText(s(R.string.call_ended_busy))
        // BUSY from the callee ends the call with EndReason.BUSY in CallManager.ui.
        assertEquals(CallManager.EndReason.BUSY, CallManager.ui.why)
    }

    @Test fun noAnswerAsksForReason() {
        start()
        val offer = callPeter()
        // Moves the main looper 46 seconds ahead in fake time, so timers due within that span
        // fire; the app must hang up on its own before then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertEquals(offer.callId, peter.await(CallSignal.Type.HANGUP).callId)
        waitText(s(R.string.call_ended_noanswer))
        waitText(s(R.string.call_missed_out))
        waitText(s(R.string.reason_title))
        click(s(R.string.reason_hello))
        // Picking a reason sends a chat message of kind CALL that carries the reason.
        val m = peter.awaitMessage()
        assertEquals(MsgKind.CALL, m.kind)
        assertEquals("HELLO", m.reason)
    }

    @Test fun muteSpeakerAndLateMic() {
        start(mic = false)
        val offer = callPeter()
        // A call without the microphone permission must ask for RECORD_AUDIO from the activity.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        peterAnswers(offer)
        waitText(s(R.string.call_no_mic_banner))
        // No audio track exists while the microphone is denied.
        assertEquals(null, CallManager.audioTrack)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is delivered by calling onRequestPermissionsResult directly with the recorded
        // request code.
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf(Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Waits for the late grant to turn the microphone on and remove the banner.
        until { CallManager.ui.micOn }
        assertFalse(shown(s(R.string.call_no_mic_banner)))
        val track = CallManager.audioTrack!!
        assertTrue(track.enabled())

        // Muting is checked on the same track object, which must become disabled.
        click(s(R.string.call_mic))
        until { !track.enabled() }
        assertTrue(CallManager.ui.muted)
        click(s(R.string.call_speaker))
        // The speaker button must switch the audio manager to speakerphone.
        until { CallManager.audioManager!!.isSpeakerphoneOn }
    }

    @Test fun droppedConnectionReconnectsWithNewOffer() {
        start()
        val offer = callPeter()
        peterAnswers(offer)
        // Connection states are injected as tasks on the main handler instead of coming from a
        // real peer connection.
        CallManager.main.post(ConnectionStateTask(PeerConnectionState.DISCONNECTED))
        waitText(s(R.string.call_reconnecting))
        // FAILED after DISCONNECTED must produce a new offer with the same callId and a different
        // SDP.
        CallManager.main.post(ConnectionStateTask(PeerConnectionState.FAILED))
        val again = peter.await(CallSignal.Type.OFFER)
        assertEquals(offer.callId, again.callId)
        assertTrue(again.sdp != offer.sdp)
        peter.sendSignal(fam.appId, CallSignal(CallSignal.Type.ANSWER, again.callId, sdp()))
        // Answering the new offer must clear the reconnecting flag and keep the call ACTIVE.
        until { !CallManager.ui.reconnecting }
        assertEquals(State.ACTIVE, CallManager.state())
    }
}
