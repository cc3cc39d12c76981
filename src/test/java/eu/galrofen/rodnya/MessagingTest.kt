/*
 * Tests RodnyaViewModel directly, without UI, against a TestFamily relay whose members are driven
 * as TestPeer objects. Each job drives the main looper with idleUntil until the view model reaches
 * the expected state. linked() links the app first, then builds the view model and waits until
 * every peer is a contact and the connection is OK. tearDown resets the app and closes the family
 * only if a test created one.
 */
package eu.galrofen.rodnya

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.galrofen.rodnya.data.ConnState
import eu.galrofen.rodnya.data.Invite
import eu.galrofen.rodnya.data.RodnyaViewModel
import eu.galrofen.rodnya.data.RodnyaViewModel.Companion.FAMILY_ID
import eu.galrofen.rodnya.data.RodnyaViewModel.UpdateCheck
import eu.galrofen.rodnya.testing.TestFamily
import eu.galrofen.rodnya.testing.TestPeer
import eu.galrofen.rodnya.testing.idleUntil
import eu.galrofen.rodnya.testing.resetApp
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Задачи переписки (issue 4): приложение против заменителя релея, собеседники — TestPeer. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var fam: TestFamily

    @After fun tearDown() { resetApp(); if (::fam.isInitialized) fam.close() }

    private fun family(vararg peers: String) = TestFamily(*peers).also { fam = it }

    /** Приложение уже привязано: участники подтянуты, связь есть. */
    private fun linked(vararg peers: String): RodnyaViewModel {
        family(*peers).linkApp()
        val vm = RodnyaViewModel(app)
        idleUntil { fam.peers.all { vm.contactById(it.id) != null } && vm.conn == ConnState.OK }
        return vm
    }

    /**
     * Waits ms milliseconds by polling a condition that never holds; runCatching swallows the
     * resulting timeout failure.
     */
    private fun idleFor(ms: Long) = runCatching { idleUntil(ms) { false } }

    /**
     * Reads the invite saved in preferences and parses it. The result is null when the app is not
     * linked.
     */
    private fun stored(): Invite? =
        app.getSharedPreferences("rodnya", 0).getString("invite", null)?.let { Invite.parse(it) }

    /**
     * connectSmart reports its result through a callback, so this spins the looper until the
     * callback has run.
     */
    private fun connect(vm: RodnyaViewModel, input: String): Boolean {
        var r: Boolean? = null
        vm.connectSmart(input) { r = it }
        idleUntil { r != null }
        return r!!
    }

    @Test fun job1_join() {
        val f = family("Мама")
        val base = "http://${f.relay.host}:${f.relay.port}/#"
        val vm = RodnyaViewModel(app)
        // An unknown code fails, leaves the app unlinked and stores no invite.
        assertFalse(connect(vm, base + "NOSUCH"))
        assertFalse(vm.linked)
        assertNull(stored())

        // A link embedded in surrounding text is still found and accepted.
        assertTrue(connect(vm, "Вот ссылка: " + f.link()))
        assertTrue(vm.linked)
        assertEquals(f.appId, stored()!!.selfId)

        vm.finishOnboarding("Ваня")
        // The family join code creates a new member, named with the nick given to
        // finishOnboarding.
        assertTrue(connect(vm, base + f.relay.joinCode))
        assertEquals("Ваня", stored()!!.selfName)   // новый участник от кода семьи

        // A member's invite code links the app as that existing member.
        assertTrue(connect(vm, base + f.relay.inviteCode(f.peer("Мама").id)))
        assertEquals(f.peer("Мама").id, stored()!!.selfId)
        resetApp()

        app.getSharedPreferences("rodnya", 0).edit().clear().commit()
        // With preferences cleared, an ACTION_VIEW intent carrying the link through MainActivity
        // stores the invite again.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(f.link()))).setup()
        idleUntil { stored()?.selfId == f.appId }
    }

    @Test fun job2_textBothWays() {
        val vm = linked("Мама")
        val mama = fam.peer("Мама")
        vm.sendText(mama.id, "Привет")
        // The message is pending right after sendText and stops being pending once the relay has
        // taken it.
        assertTrue(vm.messages[mama.id]!!.last().pending)
        assertEquals("Привет", mama.awaitMessage().text)
        idleUntil { !vm.messages[mama.id]!!.last().pending }

        // Marking the family chat as read makes it the open chat, so Mama's message counts as
        // unread and raises a toast.
        vm.markRead(FAMILY_ID)   // открыт другой чат
        mama.sendText(fam.appId, "Здравствуй", quote = "Привет")
        idleUntil { vm.toast != null }
        val m = vm.messages[mama.id]!!.last()
        assertEquals("Здравствуй" to "Привет", m.text to m.quote)
        assertEquals("in", m.who)
        assertEquals(1, vm.unread[mama.id])
        assertEquals("Мама" to "Здравствуй", vm.toast!!.who to vm.toast!!.text)
    }

    @Test fun job3_familyChat() {
        val vm = linked("Мама", "Папа")
        vm.sendText(FAMILY_ID, "Всем привет")
        fam.peers.forEach { assertEquals("Всем привет", it.awaitMessage().text) }
        idleUntil { !vm.messages[FAMILY_ID]!!.last().pending }

        val papa = fam.peer("Папа")
        // A family message shows up in the family chat with its sender's id and name, and never in
        // the sender's direct chat.
        papa.sendText(fam.appId, "Ужин в семь", family = true)
        idleUntil { vm.messages[FAMILY_ID]!!.any { it.text == "Ужин в семь" } }
        val m = vm.messages[FAMILY_ID]!!.last()
        assertEquals(papa.id to "Папа", m.fromId to m.fromName)
        assertTrue(vm.messages[papa.id].isNullOrEmpty())
    }

    @Test fun job4_offlineResend() {
        val vm = linked("Мама")
        val mama = fam.peer("Мама")
        fam.relay.stop()
        vm.sendText(mama.id, "Ты где?")
        // The test waits until the view model sees the connection is down before checking that the
        // message is still pending.
        idleUntil { !vm.conn.online }
        idleFor(500)
        assertTrue(vm.messages[mama.id]!!.last().pending)
        fam.relay.start()
        mama.awaitMessage(20_000).let { assertEquals("Ты где?", it.text) }   // связь вернулась → flushQueues
        idleUntil { !vm.messages[mama.id]!!.last().pending }

        vm.sendText(mama.id, "Дома")                      // связь мигнула, пока идёт первая отправка
        // The connection drops and returns while the first send is still in flight. The peer must
        // get exactly one copy, so a second wait of 1 s fails.
        vm.switchConn(ConnState.OFFLINE); vm.switchConn(ConnState.OK)
        assertEquals("Дома", mama.awaitMessage().text)
        assertTrue(runCatching { mama.awaitMessage(1000) }.isFailure)   // без повтора
    }

    @Test fun job5_quarantineUntilKey() {
        val vm = linked("Мама")
        idleFor(500)                                   // участники подтянуты, запросов в пути нет
        val uncle = TestPeer(fam.relay, fam.relay.addMember("Дядя"), "Дядя")   // вступил позже
        // The uncle joined after the app linked, so the view model does not know him yet. His
        // message must still reach his chat, and his contact must be resolved by name.
        uncle.sendText(fam.appId, "Я тоже тут")
        idleUntil { vm.messages[uncle.id]?.any { it.text == "Я тоже тут" } == true }
        assertEquals("Дядя", vm.contactById(uncle.id)!!.name)
        assertEquals("Дядя", vm.toast!!.who)
    }

    @Test fun job6_presence() {
        // Mama connects with a Vladivostok time zone. Granny is added as a member but never
        // connects before the app links.
        family("Мама").peer("Мама").register("Asia/Vladivostok")
        val granny = fam.relay.addMember("Бабушка")   // пока ни разу не заходила
        fam.linkApp()
        val vm = RodnyaViewModel(app)
        val mama = fam.peer("Мама").id
        idleUntil { vm.contactById(granny) != null }
        assertTrue(vm.isOnline(mama))
        assertEquals(app.getString(R.string.online_now), vm.lastSeenText(mama))
        val fmt = SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Vladivostok") }
        assertEquals(fmt.format(Date()), vm.localTimeText(mama))
        assertFalse(vm.isOnline(granny))
        // For a member who has never connected, both the last-seen text and the local-time text
        // are empty.
        assertEquals("", vm.lastSeenText(granny) + vm.localTimeText(granny))

        TestPeer(fam.relay, granny, "Бабушка")        // зашла; видно после 30-секундного цикла
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        idleUntil { vm.isOnline(granny) }
    }

    @Test fun job7_updateOffer() {
        // family() with no peers builds a relay without members.
        family().relay.latestVersion = "0.65"
        fam.relay.latestUrl = "http://example.invalid/rodnya.apk"
        fam.linkApp()
        var vm = RodnyaViewModel(app)
        idleUntil { vm.update != null }
        // The update offer is the pair of version and URL.
        assertEquals("0.65" to fam.relay.latestUrl, vm.update)
        // A version dismissed with «later» must not be offered again after a restart. The extra
        // second gives any check time to finish.
        vm.dismissUpdate()                 // «позже»
        resetApp()
        vm = RodnyaViewModel(app)
        idleUntil { vm.conn == ConnState.OK }
        idleFor(1000)
        assertNull(vm.update)

        fam.relay.latestVersion = "0.64"
        // With 0.64 on the relay the manual check reports LATEST. Once the relay is stopped, the
        // same check reports FAILED.
        vm.checkUpdateNow()
        idleUntil { vm.updateCheck == UpdateCheck.LATEST }
        fam.relay.stop()
        vm.checkUpdateNow()
        idleUntil { vm.updateCheck == UpdateCheck.FAILED }
    }

    @Test fun job8_revoked() {
        val vm = linked("Мама")
        // When the relay revokes the app's member, the connection state must become REVOKED.
        fam.relay.revoke(fam.appId)
        idleUntil { vm.conn == ConnState.REVOKED }
    }
}
