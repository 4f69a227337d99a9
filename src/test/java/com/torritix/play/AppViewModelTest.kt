package com.torritix.play

import android.os.Looper
import com.torritix.play.core.model.Credentials
import com.torritix.play.core.model.MediaKind
import kotlinx.serialization.json.JsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.OrionStub
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** Runs the main looper until the state meets the condition. */
fun AppViewModel.await(condition: (OrionUiState) -> Boolean): OrionUiState {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val state = state.value
        if (condition(state)) return state
        check(System.currentTimeMillis() < end) { "timed out at $state" }
        Thread.sleep(10)
    }
}

/** Waits, without running it, until a reply has reached the main looper. */
fun awaitReply() = repeat(2_000) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }

private val counter = AtomicInteger()

fun panelAccount(expiresAt: Long = OrionStub.now() + 86_400) =
    OrionStub.Account("painel${counter.incrementAndGet()}", "segredo", name = "Cliente", expiresAt = expiresAt)
        .also { OrionStub.accounts[it.username] = it }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppViewModelTest {
    companion object {
        @BeforeClass @JvmStatic fun startStub() = OrionStub.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val plans = OrionStub.plans
    private val release = OrionStub.release

    @After fun restoreStub() {
        OrionStub.plans = plans
        OrionStub.release = release
        Thread.currentThread().uncaughtExceptionHandler = null
    }

    private fun loggedIn(account: OrionStub.Account = panelAccount(), remember: Boolean = false) = AppViewModel(app).apply {
        login(Credentials("${OrionStub.panel}/", account.username, account.password), remember)
        await { !it.loading && it.items.isNotEmpty() && !it.update.checking }
    }

    @Test fun loginWithTypedServerReachesPanelAndBuildsStreamUrls() {
        val account = panelAccount()
        val model = loggedIn(account)
        assertEquals("http://${OrionStub.panel}", model.state.value.session!!.credentials.server)
        val client = OkHttpClient()
        for ((kind, file) in listOf(MediaKind.LIVE to "101", MediaKind.MOVIE to "201.mp4", MediaKind.SERIES to "301.mp4")) {
            model.loadKind(kind)
            val url = model.playbackUrl(model.await { !it.loading }.items.first())
            assertEquals("http://${OrionStub.panel}/${kind.path}/${account.username}/segredo/$file", url)
            client.newCall(Request.Builder().url(url!!).build()).execute().use { assertEquals(200, it.code) }
        }
    }

    @Test fun catalogFiltersByCategoryAndSearch() {
        val model = loggedIn()
        assertEquals(listOf("Notícias", "Esportes"), model.state.value.categories.map { it.name })
        assertEquals(3, model.state.value.items.size)
        model.selectCategory("1")
        assertEquals(listOf("Orion Notícias 24h", "Canal Economia"), model.await { !it.loading }.items.map { it.name })
        model.search(" ECONOMIA ")
        assertEquals(listOf("Canal Economia"), model.state.value.visibleContent.map { it.name })
        model.loadKind(MediaKind.MOVIE)
        val movies = model.await { !it.loading }
        assertNull(movies.selectedCategoryId)
        assertEquals("", movies.searchQuery)
        assertEquals(listOf("Ação", "Comédia"), movies.categories.map { it.name })
        assertEquals(listOf("Resgate no Porto", "Férias Trocadas"), movies.visibleContent.map { it.name })
    }

    @Test fun rememberedLoginRestoresItselfUntilLogout() {
        val account = panelAccount()
        loggedIn(account, remember = true)
        val restored = AppViewModel(app)
        assertEquals(account.username, restored.await { it.session != null }.session!!.credentials.username)
        restored.logout()
        assertNull(restored.state.value.session)
        for (model in listOf(AppViewModel(app), loggedIn(account).let { AppViewModel(app) })) {
            assertFalse(model.state.value.busy)
            assertNull(model.state.value.session)
        }
    }

    @Test fun signUpAndEmailLoginGetFreeAccessAndBadLoginsAreRefused() {
        val model = AppViewModel(app)
        model.register("Ana Souza", "ana${counter.incrementAndGet()}@exemplo.com", "(11) 91234-5678", "senha123", false)
        val signedUp = model.await { !it.loading && it.session != null }
        assertEquals("free", signedUp.session!!.account.accessTier)
        assertEquals("11912345678", signedUp.session!!.account.phone)
        assertEquals("Conta criada. O catálogo gratuito já está liberado.", signedUp.noticeMessage)
        val email = signedUp.session!!.account.email
        val byEmail = AppViewModel(app).apply { login(Credentials("https://signup.example", email, "senha123"), false) }
        assertEquals(signedUp.session!!.credentials, byEmail.await { it.session != null }.session!!.credentials)
        val expired = panelAccount(expiresAt = OrionStub.now() - 60)
        for ((user, password, message) in listOf(
            Triple(email, "errada", "E-mail ou senha inválidos."),
            Triple(expired.username, expired.password, "Usuário ou senha inválidos."),
            Triple(panelAccount().username, "errada", "Usuário ou senha inválidos.")
        )) {
            val refused = AppViewModel(app).apply { login(Credentials("https://signup.example", user, password), false) }
            assertEquals(message, refused.await { it.errorMessage != null }.errorMessage)
            assertNull(refused.state.value.session)
        }
    }

    @Test fun newerVersionDownloadsAndChecksItsFile() {
        OrionStub.release = OrionStub.Release(14, "0.5.0")
        val model = loggedIn()
        assertEquals("0.5.0", model.await { it.update.available != null }.update.available!!.versionName)
        model.downloadUpdate()
        val done = model.await { !it.update.downloading }.update
        assertEquals(100, done.progress)
        assertArrayEquals(OrionStub.release.apk, done.downloadedFile!!.readBytes())
        model.consumeDownloadedApk()

        OrionStub.release = OrionStub.Release(14, "0.5.0", apk = "outro arquivo".toByteArray())
        model.downloadUpdate()
        val corrupt = model.await { !it.update.downloading }.update
        assertEquals("A atualização baixada está corrompida. Tente novamente.", corrupt.errorMessage)
        assertNull(corrupt.downloadedFile)

        OrionStub.release = OrionStub.Release(15, "0.6.0", mandatory = true)
        model.dismissUpdate()
        model.checkUpdate()
        model.await { it.update.available?.versionCode == 15 }
        model.dismissUpdate()
        assertEquals(15, model.state.value.update.available?.versionCode)
    }

    @Test fun savedProfileShowsInRefreshedAccount() {
        val model = loggedIn()
        model.saveProfile("cliente@exemplo.com", "12345678909", "11987654321")
        val account = model.await { !it.profileSaving }.session!!.account
        assertEquals("cliente@exemplo.com" to "11987654321", account.email to account.phone)
        assertTrue(account.profileComplete)
        model.saveProfile("outro@exemplo.com", "12345678909", "11987654321")
        awaitReply()
        shadowOf(Looper.getMainLooper()).idle()
        awaitReply()
        model.logout()
        assertNull(model.await { true }.session)
    }

    @Test fun expiryDuringSessionShowsErrorsWithoutCrashing() {
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crashes += error }
        val account = panelAccount()
        val model = loggedIn(account)
        account.expiresAt = OrionStub.now() - 60
        model.loadKind(MediaKind.MOVIE)
        assertEquals("O servidor respondeu com erro 403.", model.await { !it.loading }.errorMessage)
        model.saveProfile("cliente@exemplo.com", "12345678909", "11987654321")
        val saved = model.await { !it.profileSaving }
        assertEquals("Cadastro concluído com sucesso.", saved.noticeMessage)
        assertEquals(account.username, saved.session!!.credentials.username)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test fun renewalGoesStraightToCheckoutOrOffersTheChoice() {
        val model = loggedIn()
        OrionStub.plans = JsonArray(plans.take(1))
        model.loadRenewalPlans()
        assertTrue(model.await { !it.renewalLoading }.renewalUrl!!.contains("plano=mensal&"))
        model.consumeRenewalUrl()
        OrionStub.plans = plans
        model.loadRenewalPlans()
        val offered = model.await { !it.renewalLoading }.renewalPlans
        assertEquals(listOf("mensal", "trimestral"), offered.map { it.id })
        assertEquals(79.9, offered[1].price, 0.001)
        model.createRenewal(offered[1])
        val chosen = model.await { !it.renewalLoading }
        assertTrue(chosen.renewalUrl!!.contains("plano=trimestral&"))
        assertTrue(chosen.renewalPlans.isEmpty())
    }

    @Test fun accountRefreshesAndClearingCacheKeepsLogin() {
        val account = panelAccount()
        val model = loggedIn(account)
        account.name = "Nome Novo"
        model.openAccount()
        assertEquals(AppDestination.ACCOUNT, model.await { it.session!!.account.customerName == "Nome Novo" }.destination)
        File(app.cacheDir, "posters").apply { mkdirs() }.resolve("a.jpg").writeBytes(ByteArray(1536))
        model.clearCache()
        val cleared = model.await { !it.cacheCleaning }
        assertEquals("Cache limpo: ${"%.1f KB".format(1.5)} liberados. Seu login foi mantido.", cleared.noticeMessage)
        assertFalse(File(app.cacheDir, "posters").exists())
        assertEquals(account.username, cleared.session!!.credentials.username)
        model.openAccount()
        awaitReply()
        model.logout()
        assertNull(model.await { true }.session)
    }
}
