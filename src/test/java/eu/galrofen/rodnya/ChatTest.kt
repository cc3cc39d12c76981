/*
 * Drives the chat screen of MainActivity under Robolectric against a TestFamily whose peers
 * exchange real messages with the app through the family relay. Each test calls openMama, which
 * builds the family, links the app, runs an optional preparation step and only then launches the
 * activity on Mama's chat. The helpers wrap Compose queries in a 10-second wait, and idleFor moves
 * the paused main looper clock so that recording and playback time pass without real waiting. The
 * activity, the app state and the family are all released in tearDown, in that order.
 */
package eu.galrofen.rodnya

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.data.RelayHub
import eu.galrofen.rodnya.data.RodnyaViewModel
import eu.galrofen.rodnya.data.Voice
import eu.galrofen.rodnya.testing.TestFamily
import eu.galrofen.rodnya.testing.resetApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Экран чата через MainActivity: текст и ответ, голосовые, фото, срок хранения медиа. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // настоящий BitmapFactory: испорченная картинка не декодируется
class ChatTest {
    /**
     * The rule is empty because each test launches its own activity through ActivityScenario
     * rather than through the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is the same preferences file the app reads, so the tests seed "saver" and "messages"
     * here before launch.
     */
    private val prefs = ctx.getSharedPreferences("rodnya", Context.MODE_PRIVATE)
    /**
     * Both fields are nullable so tearDown still works when a test fails before launching or
     * before building a family.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private var family: TestFamily? = null

    /**
     * The activity is closed first so it stops touching app state before resetApp clears that
     * state and the family's relay is closed.
     */
    @After fun tearDown() { scenario?.close(); resetApp(); family?.close() }

    private fun s(id: Int) = ctx.getString(id)
    /**
     * Matches substrings, so a text embedded in a longer line still counts. The result is used
     * both to wait for a text to appear (> 0) and to wait for it to disappear (== 0).
     */
    private fun count(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    private fun waitText(t: String) = rule.waitUntil(10_000) { count(t) > 0 }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun desc(d: String) = rule.onNodeWithContentDescription(d)
    /**
     * Advances the main looper clock by whole seconds and runs every task due in that span.
     */
    private fun idleFor(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * Produces a solid red JPEG at quality 90. It serves both as an image that decodes and as an
     * oversized source for the downscaling check.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Семья с «Мамой», приложение связано и открыто на её чате (как по уведомлению). */
    private fun openMama(prep: (TestFamily) -> Unit = {}): TestFamily {
        // The family is stored in the field before anything else runs, so tearDown closes it even
        // if linking or launching fails.
        val f = TestFamily("Мама").also { family = it }
        // prep runs after linking but before launch, so anything it writes to preferences is
        // already there when the app starts.
        f.linkApp(); prep(f)
        // The openChat extra carries the first peer's id, so the activity opens straight on that
        // chat.
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java).putExtra("openChat", f.peers[0].id))
        waitText("Мама")
        return f
    }

    /** Выбор фото: системный выбор запущен, его ответ даёт Robolectric. */
    private fun pick(uri: Uri) {
        // Tapping the photo button starts a system picker for a result. Robolectric records the
        // request instead of showing any picker.
        desc(s(R.string.preview_photo)).performClick()
        scenario!!.onActivity {
            // Takes the last intent started for a result and answers it with RESULT_OK and the URI
            // as data, as if the user had picked that file.
            val req = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun textPendingThenSentAndReplyCarriesQuote() {
        val f = openMama(); val mama = f.peer("Мама")
        mama.sendText(f.appId, "Ты где?")
        waitText("Ты где?")
        // The relay is stopped before the reply is typed, so the reply cannot go out and must stay
        // marked as will_send_later.
        f.relay.stop()
        // A long press on the incoming message makes it the quote of the next reply; the
        // assertions below check the quote and its author.
        rule.onNodeWithText("Ты где?").performTouchInput { longClick() }
        rule.onNode(hasSetTextAction()).performTextInput("Дома")
        desc(s(R.string.send)).performClick()
        waitText(s(R.string.will_send_later))
        // Once the relay is back and RelayHub is woken, the peer must get the queued reply within
        // 20 s.
        f.relay.start(); RelayHub.wake()
        val got = mama.awaitMessage(20_000)
        // Text, quote and quote author are compared as one list, so a failure shows all three
        // values together.
        assertEquals(listOf("Дома", "Ты где?", "Мама"), listOf(got.text, got.quote, got.quoteWho))
        rule.waitUntil(10_000) { count(s(R.string.will_send_later)) == 0 }
    }

    @Test fun voiceRecordListenSendPlayCancelTooShortAndNoMic() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val f = openMama(); val mama = f.peer("Мама")
        val mic = s(R.string.preview_voice)
        desc(mic).performClick()
        waitText(s(R.string.voice_recording))
        // Three one-second clock steps give a 3-second recording, and the sent durationSec is
        // checked against that.
        repeat(3) { idleFor(1) } // три секунды записи
        click(s(R.string.voice_stop))
        waitText(s(R.string.voice_check_title))
        click(s(R.string.voice_listen))
        waitText(s(R.string.voice_stop))
        // Four seconds is longer than the 3-second clip, so playback ends and the button returns
        // to voice_listen.
        idleFor(4)
        waitText(s(R.string.voice_listen)) // дослушали до конца
        click(s(R.string.voice_send))
        val got = mama.awaitMessage()
        assertEquals(MsgKind.VOICE, got.kind)
        assertEquals(3, got.durationSec)
        // At 24 kbit/s, which is 3000 bytes per second, 3 s is about 9000 bytes. Integer division
        // by 3000 yields 3 for any size from 9000 to 11999.
        assertEquals(3, Base64.decode(got.audioB64, Base64.NO_WRAP).size / 3000) // 24 кбит/с × 3 с

        // An incoming 2-second voice message with 6000 filler bytes. Its content only has to exist
        // so that the play button can start.
        mama.send(f.appId, Message(who = "out", kind = MsgKind.VOICE, durationSec = 2, audioB64 = b64(ByteArray(6000) { 1 })))
        val play = s(R.string.voice_play)
        // Two play buttons are expected, one for the sent message and one for the received one.
        // Index 1 is the received message, which is shown later in the chat.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(play).fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription(play)[1].performClick()
        desc(s(R.string.voice_stop)).assertExists()
        assertTrue(Voice.playingId.isNotEmpty())

        // Starting a recording and cancelling it must leave no file behind.
        desc(mic).performClick()
        desc(s(R.string.cancel)).performClick()
        // Stopping with no clock advance gives a zero-length recording, which is reported as too
        // short.
        desc(mic).performClick()
        click(s(R.string.voice_stop))
        waitText(s(R.string.voice_too_short))
        assertEquals(2, File(ctx.filesDir, "voice").list()!!.size) // только отправленное и полученное
        click(s(R.string.ok))

        // After the permission is denied, tapping the mic must show voice_no_mic, and the activity
        // must ask for RECORD_AUDIO again.
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO)
        desc(mic).performClick()
        waitText(s(R.string.voice_no_mic))
        scenario!!.onActivity {
            assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test fun photoPickCaptionSendReceiveSaverAndBadPicture() {
        // commit() writes synchronously, so saver mode is already on when the activity starts. In
        // saver mode an incoming photo waits for a tap before it loads.
        prefs.edit().putBoolean("saver", true).commit()
        val f = openMama(); val mama = f.peer("Мама")
        mama.send(f.appId, Message(who = "out", kind = MsgKind.PHOTO, imageB64 = b64(jpeg(200, 150)), caption = "с дачи"))
        waitText(s(R.string.photo_tap_to_load))
        click(s(R.string.photo_tap_to_load))
        // The loaded image is labelled with its caption. Tapping it opens the full-screen view,
        // which is closed by tapping its hint.
        desc("с дачи").performClick()
        waitText(s(R.string.photo_close_hint))
        click(s(R.string.photo_close_hint))

        val good = Uri.parse("content://test/photo.jpg"); val bad = Uri.parse("content://test/bad.jpg")
        // These suppliers serve bytes for the two content URIs. One is a valid 2000×1500 JPEG; the
        // other is 500 bytes of the value 7, which the native BitmapFactory cannot decode.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(good) { ByteArrayInputStream(jpeg(2000, 1500)) }
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(bad) { ByteArrayInputStream(ByteArray(500) { 7 }) }
        pick(good)
        waitText(s(R.string.photo_ready))
        // The search is limited to fields inside a dialog, so the caption goes into the photo
        // dialog and not into the chat input.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("закат")
        desc(s(R.string.send)).performClick()
        val got = mama.awaitMessage()
        val bytes = Base64.decode(got.imageB64, Base64.NO_WRAP)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(MsgKind.PHOTO, "закат"), listOf(got.kind, got.caption))
        // FF D8 is the JPEG start-of-image marker, so the app sent a JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2)) // JPEG
        // The 2000×1500 source is scaled so its longer side is 1024, giving 1024×768.
        assertEquals(1024, maxOf(bmp.width, bmp.height))

        pick(bad)
        waitText(s(R.string.photo_failed_title))
    }

    @Test fun oldMediaCleanedAtStartShowsExpired() {
        // The timestamp is MEDIA_KEEP_DAYS + 1 days in the past, at 86,400,000 ms per day, so both
        // messages are past the keep period.
        val old = System.currentTimeMillis() - (RodnyaViewModel.MEDIA_KEEP_DAYS + 1) * 86_400_000L
        val photo = Message(who = "in", kind = MsgKind.PHOTO, imageB64 = b64(jpeg(20, 20)), loaded = true, timeMillis = old)
        val voice = Message(who = "in", kind = MsgKind.VOICE, hasAudio = true, durationSec = 1, timeMillis = old)
        // A voice file is written at the path Voice.fileFor returns for this message id, so
        // startup cleanup has a real file to remove.
        val file = Voice.fileFor(ctx, voice.id).apply { writeBytes(ByteArray(3000)) }
        openMama { f ->
            val chat = JSONArray().put(photo.toJson()).put(voice.toJson())
            // Chats are stored under "messages" as a JSON object keyed by peer id, each holding an
            // array of message JSON objects.
            prefs.edit().putString("messages", JSONObject().put(f.peers[0].id, chat).toString()).commit()
        }
        // Both the photo and the voice message must show the media_expired label.
        rule.waitUntil(10_000) { count(s(R.string.media_expired)) == 2 }
        assertFalse(file.exists())
    }
}
