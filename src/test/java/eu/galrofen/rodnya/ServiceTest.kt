/*
 * Robolectric tests that drive the app's background side end to end. Each test builds a TestFamily
 * (an in-process relay plus encrypted peers), writes the link into preferences and starts
 * RelayService or MainActivity. Peers then send real messages or call signals, and the test checks
 * the resulting notifications, vibration, view model state and foreground service type. Waiting is
 * done with idleUntil, which spins the main looper until a condition holds. Services and
 * activities made here are collected so tearDown can destroy them before resetApp clears the
 * shared app objects.
 */
package eu.galrofen.rodnya

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.pm.ServiceInfo
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.call.CallSignal
import eu.galrofen.rodnya.data.ConnState
import eu.galrofen.rodnya.data.RelayHub
import eu.galrofen.rodnya.data.RodnyaViewModel
import eu.galrofen.rodnya.service.CallActionReceiver
import eu.galrofen.rodnya.service.RelayService
import eu.galrofen.rodnya.testing.TestFamily
import eu.galrofen.rodnya.testing.TestPeer
import eu.galrofen.rodnya.testing.idleUntil
import eu.galrofen.rodnya.testing.resetApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/** Фоновая работа: служба связи, уведомления о сообщениях и звонках. */
@RunWith(AndroidJUnit4::class)
class ServiceTest {
    /**
     * An empty compose rule provides waitUntil without owning an activity; activities here come
     * from ActivityScenario instead.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Declared as getters, so the shadow of the system service is looked up on every use rather
     * than captured once.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * Every controller made by service() or by the link test is kept here so tearDown can destroy
     * it.
     */
    private val services = ArrayList<ServiceController<RelayService>>()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The activity closes first, then the services are destroyed, and only then does resetApp shut
     * down RelayHub and clear the shared objects.
     */
    @After fun tearDown() { scenario?.close(); services.forEach { it.destroy() }; resetApp() }

    /**
     * create() followed by startCommand(0, 1) mirrors a system start with start id 1; the
     * controller is recorded for tearDown and the live service instance is returned.
     */
    private fun service(): RelayService =
        Robolectric.buildService(RelayService::class.java).create().startCommand(0, 1).also { services += it }.get()
    /**
     * With no intent the activity starts plainly; an intent, such as a notification's saved
     * content intent, opens the app the way tapping that notification would.
     */
    private fun launch(intent: android.content.Intent? = null): RodnyaViewModel {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        var vm: RodnyaViewModel? = null
        // The view model is read inside onActivity and copied out; ViewModelProvider on the
        // activity gives the activity's own instance.
        scenario!!.onActivity { vm = ViewModelProvider(it)[RodnyaViewModel::class.java] }
        return vm!!
    }
    /**
     * A missing notification or missing text both give null, so comparisons inside idleUntil
     * simply stay false.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * A chat's notification is found through its content intent: it must be on channel "messages",
     * and the saved intent's "openChat" extra must equal the chat id. Gives null when nothing
     * matches.
     */
    private fun chatNote(chatId: String) = nm.allNotifications.firstOrNull {
        it.channelId == "messages" && shadowOf(it.contentIntent).savedIntent.getStringExtra("openChat") == chatId
    }
    private fun callNote() = nm.allNotifications.firstOrNull { it.channelId == "calls_v2" }
    /**
     * Both the notification and its extracted MessagingStyle must exist; the !! turns either null
     * into an exception.
     */
    private fun style(n: Notification?) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n!!)!!
    // первое сообщение ждёт, пока ключ приложения появится на релее
    private fun TestPeer.say(to: String, t: String, family: Boolean = false) =
        idleUntil { runCatching { sendText(to, t, family) }.isSuccess }
    /**
     * Like say, retries until the post succeeds, because sending fails while the app's key is not
     * yet on the relay. It sends an OFFER with the call id and a minimal sdp.
     */
    private fun TestPeer.offer(to: String, call: String) =
        idleUntil { runCatching { sendSignal(to, CallSignal(CallSignal.Type.OFFER, call, sdp = "v=0", name = name)) }.isSuccess }
    // Robolectric не доставляет рассылки получателям из манифеста — доставляем, как система
    private fun press(n: Notification, action: String) {
        // The button is picked by the action string of the intent inside its PendingIntent; first
        // throws if the notification has no such action.
        val i = n.actions.map { shadowOf(it.actionIntent).savedIntent }.first { it.action == action }
        // single() requires exactly one manifest receiver for the intent. That receiver is created
        // by reflection and called with the app context.
        val r = app.packageManager.queryBroadcastReceivers(i, 0).single().activityInfo
        (Class.forName(r.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, i)
    }

    /**
     * Checks that the service starts only once the app is linked, that it shows the connection
     * state in an ongoing silent notification, and that this text follows the relay going up and
     * down.
     */
    @Test fun linkedAppStartsServiceWithConnectionNotification() {
        launch()
        assertNull(shadowOf(app).nextStartedService)   // без приглашения служба не стартует
        scenario!!.close()
        TestFamily("Оля").use { fam ->
            fam.linkApp()
            launch()
            // After linkApp, launching the activity must have requested RelayService. Robolectric
            // records that intent without running the service, so the service is built from it
            // below.
            val started = shadowOf(app).nextStartedService
            assertEquals(RelayService::class.java.name, started.component!!.className)
            val svc = Robolectric.buildService(RelayService::class.java, started).create().also { services += it }.get()
            val n = shadowOf(svc).lastForegroundNotification
            // The first text must match whatever RelayHub.state is at that moment, because the
            // connection may not be up yet.
            assertEquals(app.getString(RelayHub.state.labelRes), text(n))
            assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            assertNull(n.sound)
            fam.peer("Оля").say(fam.appId, "привет")
            // Notification id 1 holds the connection line. A delivered message shows the link is
            // working, so the text should turn to the OK label.
            idleUntil { text(nm.getNotification(1)) == app.getString(ConnState.OK.labelRes) }
            fam.relay.stop()   // связь пропала — строка это показывает
            // Stopping the relay keeps its members but drops connections, so the line should fall
            // back to the SEARCH label.
            idleUntil { text(nm.getNotification(1)) == app.getString(ConnState.SEARCH.labelRes) }
        }
    }

    /**
     * Seven direct messages and two family messages arrive while no activity is shown.
     */
    @Test fun backgroundMessagesStackInChatNotificationThatOpensChat() {
        TestFamily("Оля", "Петя").use { fam ->
            fam.linkApp()
            service()
            val olya = fam.peer("Оля")
            (1..7).forEach { olya.say(fam.appId, "сообщение $it") }
            fam.peer("Петя").say(fam.appId, "всем привет", family = true)
            olya.say(fam.appId, "и от меня", family = true)
            // Waits until the family chat shows two messages and Olya's chat shows six. Of her
            // seven direct messages, the oldest is no longer shown.
            idleUntil { chatNote(RelayHub.FAMILY_ID)?.let { style(it).messages.size } == 2 && chatNote(olya.id)?.let { style(it).messages.size } == 6 }
            // Order is kept: messages 2 to 7, with the oldest dropped first.
            assertEquals((2..7).map { "сообщение $it" }, style(chatNote(olya.id)).messages.map { it.text.toString() })
            val family = style(chatNote(RelayHub.FAMILY_ID))
            assertEquals(app.getString(R.string.family_chat), family.conversationTitle)
            // Family messages keep their own senders in arrival order, even though they share one
            // conversation.
            assertEquals(listOf("Петя", "Оля"), family.messages.map { it.person!!.name })
            assertEquals(2, family.messages.map { it.person!!.key }.distinct().size)   // отправители не сливаются

            val vm = launch(shadowOf(chatNote(olya.id)!!.contentIntent).savedIntent)
            // The compose rule's waitUntil polls for up to 10 s until the view model reports the
            // chat named in the intent.
            rule.waitUntil(10_000) { vm.openedChat == olya.id }
            scenario!!.onActivity { assertFalse(it.intent.hasExtra("openChat")) }   // открывается один раз
        }
    }

    /**
     * While the app is in front, pending chat notifications are removed and new messages show as a
     * toast. Once the app is in the background again, notifications resume.
     */
    @Test fun appInFrontClearsMessageNotificationsAndShowsToast() {
        TestFamily("Оля").use { fam ->
            fam.linkApp()
            service()
            val olya = fam.peer("Оля")
            olya.say(fam.appId, "пока тебя нет")
            idleUntil { chatNote(olya.id) != null }
            val vm = launch()
            // Bringing MainActivity to the front must set RelayHub.appVisible and drop the pending
            // chat notification right away.
            assertTrue(RelayHub.appVisible)
            assertNull(chatNote(olya.id))
            assertNotNull(nm.getNotification(1))   // строка связи остаётся
            olya.say(fam.appId, "а теперь ты тут")
            // While the app is visible, a new message appears as a toast with its text, and no
            // chat notification is posted.
            idleUntil { vm.toast?.text == "а теперь ты тут" }
            assertNull(chatNote(olya.id))
            // снова в фоне: в уведомлении только новое, снятые сообщения забыты
            scenario!!.moveToState(Lifecycle.State.CREATED)
            olya.say(fam.appId, "снова")
            idleUntil { chatNote(olya.id) != null }
            assertEquals(listOf("снова"), style(chatNote(olya.id)).messages.map { it.text.toString() })
        }
    }

    /**
     * Runs two incoming calls through the notification's buttons: the first is declined, the
     * second answered.
     */
    @Test fun incomingCallRingsAndButtonsReachCallManager() {
        // рингтон по умолчанию играет через MediaPlayer: тень должна знать его длительность
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        TestFamily("Оля").use { fam ->
            fam.linkApp()
            service()
            val olya = fam.peer("Оля")
            olya.offer(fam.appId, "c1")
            idleUntil { callNote() != null }
            var n = callNote()!!
            // The ring must use the platform CallStyle template, carry a full-screen intent and
            // start vibration.
            assertEquals("android.app.Notification\$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
            assertNotNull(n.fullScreenIntent)
            assertTrue(vibrator.isVibrating)
            press(n, CallActionReceiver.ACTION_DECLINE)
            idleUntil { CallManager.ui.state == CallManager.State.ENDED }
            // Declining sends a HANGUP back to the caller, which is read from Olya's own inbox.
            assertEquals(CallSignal.Type.HANGUP, olya.awaitSignal().type)
            assertNull(callNote())
            assertFalse(vibrator.isVibrating)

            olya.offer(fam.appId, "c2")
            // Vibration is part of the wait because it must start again after the first call
            // stopped it.
            idleUntil { callNote() != null && vibrator.isVibrating }
            n = callNote()!!
            press(n, CallActionReceiver.ACTION_ANSWER)
            // Answering sets CallManager's answering flag. The ring notification and the vibration
            // must stop here just as they did on decline.
            idleUntil { CallManager.ui.answering }
            assertNull(callNote())
            assertFalse(vibrator.isVibrating)
        }
    }

    /**
     * MICROPHONE is added to the foreground service type only during a call while RECORD_AUDIO is
     * granted, and removed again after hangup.
     */
    @Test fun callSwitchesServiceToMicrophoneTypeWhenPermitted() {
        TestFamily("Оля").use { fam ->
            fam.linkApp()
            val svc = service()
            val olya = fam.peer("Оля")
            // The service's type outside calls; every later check compares the whole bit mask
            // against it.
            val plain = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            olya.offer(fam.appId, "c1")
            idleUntil { CallManager.ui.state == CallManager.State.INCOMING }
            assertEquals(plain, svc.foregroundServiceType)   // без разрешения — без микрофона
            // The caller hangs up directly, with no button press, to end the first call.
            olya.sendSignal(fam.appId, CallSignal(CallSignal.Type.HANGUP, "c1"))
            idleUntil { CallManager.ui.state == CallManager.State.ENDED }

            // RECORD_AUDIO is granted between the calls, so the next incoming call should add the
            // microphone type.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            olya.offer(fam.appId, "c2")
            idleUntil { CallManager.ui.state == CallManager.State.INCOMING }
            assertEquals(plain or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, svc.foregroundServiceType)
            olya.sendSignal(fam.appId, CallSignal(CallSignal.Type.HANGUP, "c2"))
            idleUntil { CallManager.ui.state == CallManager.State.ENDED }
            // After hangup only the microphone bit is removed.
            assertEquals(plain, svc.foregroundServiceType)
        }
    }
}
