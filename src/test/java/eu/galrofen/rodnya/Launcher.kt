package eu.galrofen.rodnya

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.galrofen.rodnya.relay.RelayServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Запуск приложения на этой машине (README): поднимает заменитель релея на 127.0.0.2 с участниками
 * «Я» и «Мама», запускает MainActivity под Robolectric (хост Android) — со ссылкой-приглашением
 * -Dlink=rodnya://join#… или -Djoin (приглашение «Я» этого релея) в данных интента — и печатает
 * тексты экрана, а снимок пишет в target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The port comes from the relay.port system property and is 0 when that property is unset.
        val relay = RelayServer("127.0.0.2", Integer.getInteger("relay.port", 0)).start()
        val me = relay.addMember("Я")
        val mama = relay.addMember("Мама")
        println("Релей: http://127.0.0.2:${relay.port}/v1, код входа ${relay.joinCode}, «Мама»: ${relay.link(mama)}")
        // A non-blank -Dlink wins. Otherwise -Djoin selects the «Я» member's link. With neither,
        // the link is null and the app starts with no intent data.
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
            ?: relay.link(me).takeIf { System.getProperty("join") != null }
        System.setProperty("rodnya.relay", "http://127.0.0.2:${relay.port}")  // голый код входа — к этому релею
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        link?.let { intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
            compose.waitForIdle()
            // Recursively collects the Text and EditableText values of a node and all its
            // children.
            fun texts(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    n.children.flatMap(::texts)
            println("Экран:")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach { println("  $it") }
            scenario.onActivity { a ->
                val v = a.window.decorView
                // The window's decor view is drawn into a bitmap of the same size. The path
                // target/ is relative to the working directory.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Снимок экрана: target/screen.png")
        }
        // The relay is stopped only after the scenario has closed.
        relay.stop()
    }
}
