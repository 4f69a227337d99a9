package com.torritix.play

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.OrionStub
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startStub() = OrionStub.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Also saves the screen as target/orion-play.png (the README's start command). */
    @Test fun loginShowsCatalogAndAnItemPlaysFromThePanel() {
        val account = panelAccount()
        compose.onNodeWithText("Entrar no Orion Play").assertExists()
        compose.onNodeWithText("Servidor").performTextInput("${OrionStub.panel}/")
        compose.onNodeWithText("Usuário ou e-mail").performTextInput(account.username)
        compose.onNodeWithText("Senha").performTextInput(account.password)
        compose.onNodeWithText("Entrar").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Canal Economia").fetchSemanticsNodes().isNotEmpty() }
        val view = compose.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/orion-play.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        compose.onNodeWithText("Canal Economia").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals("Canal Economia", intent.getStringExtra(PlayerActivity.EXTRA_TITLE))
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val path = "/live/${account.username}/${account.password}/102"
        val served = generateSequence { OrionStub.http.takeRequest(20, TimeUnit.SECONDS) }.first { it.path == path }
        assertEquals("OrionPlay/0.1 Android", served.getHeader("User-Agent"))
    }

    @Test fun playerClosesWithoutUrlAndReportsAStreamThatFails() {
        assertTrue(Robolectric.buildActivity(PlayerActivity::class.java).setup().get().isFinishing)
        val missing = "http://${OrionStub.panel}/live/${panelAccount().username}/segredo/999"
        Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra(PlayerActivity.EXTRA_URL, missing)).setup()
        repeat(200) {
            if (ShadowToast.getTextOfLatestToast() == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(50)
            }
        }
        assertEquals("Não foi possível reproduzir este conteúdo.", ShadowToast.getTextOfLatestToast())
    }
}
