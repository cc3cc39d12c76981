/*
 * Tests the root of MainActivity through Compose: onboarding, joining, the chat list, settings
 * that persist, the update offer, disconnecting and the crash report. start() closes any running
 * scenario and relaunches the activity, which is how a restart with the same preferences is
 * simulated. linked() builds a family, links the app and starts it. Besides the usual text
 * helpers, top() reads vertical positions to check list order, and textColor() reads the colour a
 * text is drawn with.
 */
package eu.galrofen.rodnya

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.galrofen.rodnya.data.CrashLog
import eu.galrofen.rodnya.testing.TestFamily
import eu.galrofen.rodnya.testing.resetApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Корень приложения через MainActivity: онбординг, вход, список чатов, настройки, обновление. */
@RunWith(AndroidJUnit4::class)
class RootTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("rodnya", Context.MODE_PRIVATE)
    private var scenario: ActivityScenario<MainActivity>? = null
    private var family: TestFamily? = null

    @After fun tearDown() { scenario?.close(); resetApp(); family?.close() }

    /**
     * Formats resource strings that take arguments, such as the version in update_hint.
     */
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * The old scenario is closed first so only one activity exists at a time.
     */
    private fun start() { scenario?.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun linked(vararg peers: String) = TestFamily(*peers).also { family = it; it.linkApp(); start() }
    private fun count(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
    private fun waitText(t: String) = rule.waitUntil(10_000) { count(t) > 0 }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun settingsClick(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Top edge of the node in root coordinates, used to compare positions in the chat list.
     */
    private fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
    private fun textColor(t: String): Color {
        val out = ArrayList<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the layout of the text node. The unmerged tree
        // is used so the Text node itself is reached, and its style colour is returned.
        rule.onNodeWithText(t, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        return out[0].layoutInput.style.color
    }

    @Test fun firstStartOnboardsThenAsksToJoin() {
        start()
        rule.onNodeWithText(s(R.string.intro_tagline)).assertExists()
        click(s(R.string.next))
        rule.onNodeWithText(s(R.string.nick_title)).assertExists()
        // With only two letters the go button stays disabled; adding a third letter enables it.
        rule.onNode(hasSetTextAction()).performTextInput("Ан")
        rule.onNodeWithText(s(R.string.go)).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("я")
        rule.onNodeWithText(s(R.string.go)).assertIsEnabled().performClick()
        rule.onNodeWithText(s(R.string.connect_title)).assertExists()
        // The nick is saved under "nick".
        assertEquals("Аня", prefs.getString("nick", ""))
    }

    @Test fun joinsByLinkOrCodeAndRejectsWrongCode() {
        val f = TestFamily("Мама").also { family = it }
        // Seeding "onboarded" and a nick skips straight to the join screen.
        prefs.edit().putBoolean("onboarded", true).putString("nick", "Я").commit()
        start()
        val field = rule.onNode(hasSetTextAction())
        // A wrong code on this relay's address must show connect_error.
        field.performTextInput("http://${f.relay.host}:${f.relay.port}/#WRONG1")
        click(s(R.string.go))
        waitText(s(R.string.connect_error))
        field.performTextClearance()
        field.performTextInput(f.link())
        click(s(R.string.go))
        waitText("Мама")
        rule.onNodeWithText("Семья").assertExists()
        assertNotNull(prefs.getString("invite", null))
        // This simulates a fresh start without an invite. The rodnya.relay property sends the bare
        // join code to this test relay.
        scenario?.close(); resetApp(); prefs.edit().remove("invite").commit()
        System.setProperty("rodnya.relay", "http://${f.relay.host}:${f.relay.port}")
        start()
        rule.onNode(hasSetTextAction()).performTextInput(f.relay.joinCode)
        click(s(R.string.go))
        waitText("Мама")
        rule.onNodeWithText("Семья").assertExists()
    }

    @Test fun chatListOrdersSearchesAndCountsUnread() {
        val f = linked("Мама", "Брат")
        waitText("Брат")
        f.peer("Мама").sendText(f.appId, "молоко купила")
        waitText("молоко купила")
        // The short sleep gives Брат's messages later timestamps than Mama's.
        Thread.sleep(10)
        f.peer("Брат").sendText(f.appId, "привет")
        f.peer("Брат").sendText(f.appId, "как дела")
        waitText("как дела")
        rule.mainClock.advanceTimeBy(5_000) // тост уходит сам
        // Once the toast is gone, "как дела" appears only once, in the list preview.
        rule.waitUntil(10_000) { count("как дела") == 1 }
        // The family chat stays on top, then chats are ordered by latest message, so Брат comes
        // before Мама.
        assertTrue(top("Семья") < top("Брат") && top("Брат") < top("Мама"))
        // The unread badges read 2 for Брат and 1 for Мама.
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("1").assertExists()
        val search = rule.onNode(hasSetTextAction())
        // The name search ignores case ("брат" finds Брат), and the search also matches message
        // text ("молоко" finds Мама).
        search.performTextInput("брат")
        rule.onNodeWithText("Мама").assertDoesNotExist()
        rule.onNodeWithText("Брат").assertExists()
        rule.onNodeWithContentDescription(s(R.string.clear)).performClick()
        search.performTextInput("молоко")
        rule.onNodeWithText("Брат").assertDoesNotExist()
        rule.onNodeWithText("Мама").assertExists()
        rule.onNodeWithContentDescription(s(R.string.clear)).performClick()
        search.performTextInput("zzz")
        rule.onNodeWithText(s(R.string.nothing_found)).assertExists()
        rule.onNodeWithContentDescription(s(R.string.clear)).performClick()
        click("Брат")
        rule.waitForIdle()
        // Opening Брат's chat and going back clears his badge, while Mama's badge stays.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Мама").assertExists()
        rule.onNodeWithText("2").assertDoesNotExist()
        rule.onNodeWithText("1").assertExists()
    }

    @Test fun themeSaverAndStagesKeptAfterRestart() {
        linked()
        click(s(R.string.tab_settings))
        val dark = s(R.string.theme_dark)
        // The colour of the dark-theme label before it is switched on, for comparison after the
        // restart.
        val light = textColor(dark)
        settingsClick(dark)
        settingsClick(s(R.string.saver_mode))
        settingsClick(s(R.string.show_stages))
        start()
        click(s(R.string.tab_settings))
        // After the restart the label is drawn in a fixed colour, and that colour differs from the
        // one before the switch.
        assertEquals(Color(0xFFE9F0EC), textColor(dark))
        assertTrue(light != textColor(dark))
        // Each switch is found through its parent row, which contains the setting's label.
        rule.onNode(isToggleable() and hasParent(hasText(s(R.string.saver_mode)))).performScrollTo().assertIsOn()
        rule.onNode(isToggleable() and hasParent(hasText(s(R.string.show_stages)))).performScrollTo().assertIsOn()
    }

    @Test fun updateCheckAndOfferLater() {
        val f = TestFamily().also { family = it }
        f.relay.latestVersion = "0.65"; f.relay.latestUrl = "http://${f.relay.host}/rodnya.apk"
        f.linkApp(); start()
        // A newer version on the relay is offered at startup with its version in the hint.
        waitText(s(R.string.update_hint, "0.65"))
        click(s(R.string.update_later))
        rule.onNodeWithText(s(R.string.update_title)).assertDoesNotExist()
        start()
        click(s(R.string.tab_settings))
        f.relay.latestVersion = "0.64"
        settingsClick(s(R.string.update_check))
        waitText(s(R.string.update_is_latest))
        rule.onNodeWithText(s(R.string.update_title)).assertDoesNotExist() // «позже» — эту версию больше не предлагаем
        // An empty URL makes the check fail.
        f.relay.latestUrl = ""
        settingsClick(s(R.string.update_check))
        waitText(s(R.string.update_check_failed))
        // A version newer than the dismissed one is reported as found.
        f.relay.latestVersion = "0.66"; f.relay.latestUrl = "http://${f.relay.host}/rodnya.apk"
        settingsClick(s(R.string.update_check))
        waitText(s(R.string.update_found, "0.66"))
    }

    @Test fun disconnectAsksThenReturnsToJoining() {
        linked("Мама")
        waitText("Мама")
        click(s(R.string.tab_settings))
        // Disconnecting asks for confirmation first, and the invite stays saved until the user
        // confirms.
        settingsClick(s(R.string.disconnect))
        rule.onNodeWithText(s(R.string.disconnect_confirm_title)).assertExists()
        assertNotNull(prefs.getString("invite", null))
        click(s(R.string.disconnect_confirm_yes))
        rule.onNodeWithText(s(R.string.connect_title)).assertExists()
        assertNull(prefs.getString("invite", null))
        // After confirming, the contact list is stored as an empty JSON array.
        assertEquals("[]", prefs.getString("contacts", null))
    }

    @Test fun crashReportShownAndCleared() {
        linked()
        // An uncaught exception on a background thread is recorded. join() makes sure this happens
        // before settings are opened.
        Thread { throw IllegalStateException("проверка сбоя") }.apply { start(); join() }
        click(s(R.string.tab_settings))
        waitText("проверка сбоя")
        rule.onNodeWithText(s(R.string.crash_title)).assertExists()
        settingsClick(s(R.string.clear))
        rule.onNodeWithText(s(R.string.crash_title)).assertDoesNotExist()
        // Clearing the report removes it from CrashLog as well as from the screen.
        assertNull(CrashLog.last(ctx))
    }
}
