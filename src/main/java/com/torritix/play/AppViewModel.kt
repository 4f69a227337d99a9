/*
 * A single Android view model keeps the whole UI state in one OrionUiState StateFlow and changes
 * it only by copying fields inside atomic update blocks. Each action launches a coroutine in
 * viewModelScope that calls the repository, the cache manager or the update manager inside
 * runCatching, then writes back either the result or a Portuguese message. A successful login or
 * registration saves or clears the vault, starts an update check and then loads live content.
 * Catalog, account and renewal actions return early when there is no session. One-shot fields such
 * as renewalUrl, downloadedFile and the messages stay set until a dismiss or consume method clears
 * them.
 */
package com.torritix.play

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torritix.play.core.cache.AppCacheManager
import com.torritix.play.core.model.ContentItem
import com.torritix.play.core.model.Credentials
import com.torritix.play.core.model.MediaKind
import com.torritix.play.core.model.RenewalPlan
import com.torritix.play.core.model.Session
import com.torritix.play.core.network.OrionRepository
import com.torritix.play.core.security.CredentialVault
import com.torritix.play.core.update.AppUpdateManager
import com.torritix.play.core.update.AppUpdateState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Public, so callers outside this class can reach the same instance that every action here
     * uses.
     */
    val repository = OrionRepository()
    private val cacheManager = AppCacheManager(application)

    private val vault = CredentialVault(application)
    private val updateManager = AppUpdateManager(application)
    /**
     * update retries its copy block against the latest value, so concurrent coroutines that change
     * different fields keep each other's changes. logout is the one place that assigns the whole
     * value.
     */
    private val mutableState = MutableStateFlow(OrionUiState())
    val state: StateFlow<OrionUiState> = mutableState.asStateFlow()

    /**
     * A saved login is replayed with remember = true, so the vault is rewritten from the session
     * it returns. Without a saved login, busy is cleared here; otherwise it is cleared when that
     * login succeeds or fails.
     */
    init {
        val saved = vault.load()
        if (saved == null) {
            mutableState.update { it.copy(busy = false) }
        } else {
            checkUpdate(saved.server)
            login(saved, remember = true)
        }
    }

    /**
     * With remember false the vault is cleared, so a login without the option also forgets any
     * earlier stored login.
     */
    fun login(credentials: Credentials, remember: Boolean) {
        viewModelScope.launch {
            mutableState.update {
                it.copy(loading = true, errorMessage = null)
            }
            runCatching {
                repository.authenticate(credentials)
            }.onSuccess { session ->
                if (remember) {
                    // Stores the credentials carried by the returned session rather than the ones
                    // passed in, so the next start replays whatever authenticate produced.
                    vault.save(session.credentials)
                } else {
                    vault.clear()
                }
                mutableState.update {
                    it.copy(
                        busy = false,
                        loading = false,
                        session = session
                    )
                }
                // If the init check is still running, checkUpdate returns at once. loadKind reads
                // the session from state, so it must run after the update above, or it would
                // return without loading anything.
                checkUpdate(session.credentials.server)
                loadKind(MediaKind.LIVE)
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        busy = false,
                        loading = false,
                        errorMessage = error.message
                            ?: "Não foi possível entrar."
                    )
                }
            }
        }
    }

    fun loadKind(kind: MediaKind) {
        val credentials = mutableState.value.session?.credentials ?: return
        viewModelScope.launch {
            // Switching kind drops the category filter and search text and sets the destination to
            // the catalog, so this also leaves the account screen.
            mutableState.update {
                it.copy(
                    loading = true,
                    destination = AppDestination.CATALOG,
                    kind = kind,
                    selectedCategoryId = null,
                    searchQuery = "",
                    errorMessage = null
                )
            }
            runCatching {
                // Categories and items are requested in parallel, so the catalog waits for the
                // slower of the two rather than their sum. Their own scope hands a failure to
                // runCatching instead of cancelling this coroutine.
                coroutineScope {
                    val categories = async { repository.categories(credentials, kind) }
                    val items = async { repository.content(credentials, kind) }
                    // The pair is destructured in onSuccess; if either request throws, neither
                    // list is applied and showError runs.
                    categories.await() to items.await()
                }
            }.onSuccess { (categories, items) ->
                mutableState.update {
                    it.copy(
                        loading = false,
                        categories = categories,
                        items = items
                    )
                }
            }.onFailure(::showError)
        }
    }

    fun selectCategory(categoryId: String?) {
        // The kind is captured at call time, so the request belongs to the kind on screen when the
        // category was chosen; its result is dropped if the kind has changed meanwhile.
        val originalState = mutableState.value
        val credentials = originalState.session?.credentials ?: return
        viewModelScope.launch {
            mutableState.update {
                it.copy(
                    loading = true,
                    selectedCategoryId = categoryId,
                    errorMessage = null
                )
            }
            runCatching {
                repository.content(
                    credentials,
                    originalState.kind,
                    categoryId
                )
            }.onSuccess { items ->
                mutableState.update {
                    // When the kind has changed, loading is left untouched because the newer
                    // loadKind call owns that flag.
                    if (it.kind != originalState.kind) it else it.copy(
                        loading = false,
                        items = items
                    )
                }
            }.onFailure(::showError)
        }
    }

    /**
     * Only stores the query; no request is made here.
     */
    fun search(value: String) {
        mutableState.update { it.copy(searchQuery = value) }
    }

    fun openAccount() {
        val session = mutableState.value.session ?: return
        mutableState.update {
            it.copy(
                destination = AppDestination.ACCOUNT,
                searchQuery = "",
                errorMessage = null
            )
        }
        viewModelScope.launch {
            // The account screen opens at once with the cached session; this background
            // re-authentication only refreshes it. A failure is ignored and the old session stays; a
            // result that arrives after a logout or another login is ignored too.
            runCatching { repository.authenticate(session.credentials) }
                .onSuccess { updated ->
                    mutableState.update {
                        if (it.session?.credentials != session.credentials) it else it.copy(session = updated)
                    }
                }
        }
    }

    /**
     * The server is fixed for sign-up, and everything after success uses the server inside the
     * returned session's credentials.
     */
    fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        remember: Boolean
    ) {
        viewModelScope.launch {
            mutableState.update {
                it.copy(loading = true, errorMessage = null)
            }
            runCatching {
                repository.register(
                    server = "https://signup.example",
                    name = name,
                    email = email,
                    phone = phone,
                    password = password
                )
            }.onSuccess { session ->
                if (remember) vault.save(session.credentials) else vault.clear()
                // Unlike login, success also sets a notice that stays until dismissMessage clears
                // it.
                mutableState.update {
                    it.copy(
                        busy = false,
                        loading = false,
                        session = session,
                        noticeMessage = "Conta criada. O catálogo gratuito já está liberado."
                    )
                }
                // Same order as login: the session must already be in state before loadKind can
                // read it.
                checkUpdate(session.credentials.server)
                loadKind(MediaKind.LIVE)
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        busy = false,
                        loading = false,
                        errorMessage = error.message ?: "Não foi possível criar a conta."
                    )
                }
            }
        }
    }

    fun clearCache() {
        // Guards against a second clear. The flag is set inside the coroutine, so the first update
        // there closes the guard.
        if (mutableState.value.cacheCleaning) return
        viewModelScope.launch {
            mutableState.update {
                it.copy(
                    cacheCleaning = true,
                    errorMessage = null,
                    noticeMessage = null
                )
            }
            // freed is the value of cacheManager.clear(), the last expression. If clearConnections
            // throws, the cache manager is never called and the failure branch runs.
            runCatching {
                repository.clearConnections()
                cacheManager.clear()
            }.onSuccess { freed ->
                mutableState.update {
                    // Catalog lists and filters are emptied while the session is kept, so content
                    // only comes back on the next loadKind or selectCategory.
                    it.copy(
                        cacheCleaning = false,
                        categories = emptyList(),
                        selectedCategoryId = null,
                        items = emptyList(),
                        searchQuery = "",
                        noticeMessage = "Cache limpo: ${formatCacheSize(freed)} liberados. Seu login foi mantido."
                    )
                }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        cacheCleaning = false,
                        errorMessage = error.message ?: "Não foi possível limpar o cache."
                    )
                }
            }
        }
    }

    /**
     * Divides by 1024 steps: 1023 gives "1023 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     * format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatCacheSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
        else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    }

    /**
     * Clears only the notice; errors are cleared by dismissError.
     */
    fun dismissMessage() {
        mutableState.update { it.copy(noticeMessage = null) }
    }

    fun saveProfile(email: String, cpf: String, phone: String) {
        val session = mutableState.value.session ?: return
        // One save at a time. The session is captured before the launch, and the comparison below
        // uses it.
        if (mutableState.value.profileSaving) return
        viewModelScope.launch {
            mutableState.update { it.copy(profileSaving = true, errorMessage = null) }
            runCatching {
                repository.saveProfile(
                    credentials = session.credentials,
                    email = email,
                    cpf = cpf,
                    phone = phone
                )
            }.onSuccess {
                // Reload the session so the account screen shows the saved data; as in openAccount,
                // the old session stays if that fails, and a logout or another login is kept.
                val updated = runCatching { repository.authenticate(session.credentials) }.getOrNull()
                mutableState.update {
                    it.copy(
                        profileSaving = false,
                        session = it.session?.let { current ->
                            if (current.credentials == session.credentials) updated ?: current else current
                        },
                        noticeMessage = "Cadastro concluído com sucesso."
                    )
                }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        profileSaving = false,
                        errorMessage = error.message ?: "Não foi possível salvar o cadastro."
                    )
                }
            }
        }
    }

    fun loadRenewalPlans() {
        val credentials = mutableState.value.session?.credentials ?: return
        // renewalLoading is shared with createRenewal, so only one renewal request of either kind
        // runs at a time.
        if (mutableState.value.renewalLoading) return
        viewModelScope.launch {
            mutableState.update { it.copy(renewalLoading = true, errorMessage = null) }
            runCatching { repository.renewalPlans(credentials) }
                .onSuccess { plans ->
                    when {
                        // An empty list is reported as an error rather than shown as an empty
                        // choice.
                        plans.isEmpty() -> mutableState.update {
                            it.copy(
                                renewalLoading = false,
                                errorMessage = "Plano mensal indisponível."
                            )
                        }
                        // A single plan goes straight to checkout without a choice dialog
                        plans.size == 1 -> {
                            // renewalLoading stays true across both requests, and a checkout URL
                            // is produced without renewalPlans ever being filled.
                            runCatching {
                                repository.createRenewal(credentials, plans.single().id)
                            }.onSuccess { url ->
                                mutableState.update {
                                    it.copy(renewalLoading = false, renewalUrl = url)
                                }
                            }.onFailure { error ->
                                mutableState.update {
                                    it.copy(
                                        renewalLoading = false,
                                        errorMessage = error.message
                                            ?: "Não foi possível iniciar a renovação."
                                    )
                                }
                            }
                        }
                        else -> mutableState.update {
                            // Several plans are handed to the UI as a list; picking one calls
                            // createRenewal.
                            it.copy(renewalLoading = false, renewalPlans = plans)
                        }
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            renewalLoading = false,
                            errorMessage = error.message
                                ?: "Não foi possível carregar os planos."
                        )
                    }
                }
        }
    }

    /**
     * On success the plan list is emptied along with setting the URL. On failure the list is kept,
     * so another plan can be chosen.
     */
    fun createRenewal(plan: RenewalPlan) {
        val credentials = mutableState.value.session?.credentials ?: return
        if (mutableState.value.renewalLoading) return
        viewModelScope.launch {
            mutableState.update { it.copy(renewalLoading = true, errorMessage = null) }
            runCatching { repository.createRenewal(credentials, plan.id) }
                .onSuccess { url ->
                    mutableState.update {
                        it.copy(
                            renewalLoading = false,
                            renewalPlans = emptyList(),
                            renewalUrl = url
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            renewalLoading = false,
                            errorMessage = error.message
                                ?: "Não foi possível iniciar a renovação."
                        )
                    }
                }
        }
    }

    fun dismissRenewalPlans() {
        mutableState.update { it.copy(renewalPlans = emptyList()) }
    }

    /**
     * renewalUrl stays set until this is called, so whatever acts on it should call this
     * afterwards to avoid acting twice.
     */
    fun consumeRenewalUrl() {
        mutableState.update { it.copy(renewalUrl = null) }
    }

    /**
     * Synchronous and null when there is no session; the URL comes from the current session's
     * credentials.
     */
    fun playbackUrl(item: ContentItem): String? =
        mutableState.value.session?.credentials?.let {
            repository.playbackUrl(it, item)
        }

    fun dismissError() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    fun checkUpdate(server: String? = mutableState.value.session?.credentials?.server) {
        // Returns early when there is no server or a check is already running. The server value
        // only decides whether to check and is not passed to the update manager.
        if (server.isNullOrBlank() || mutableState.value.update.checking) return
        viewModelScope.launch {
            mutableState.update {
                it.copy(update = it.update.copy(checking = true))
            }
            runCatching { updateManager.check() }
                .onSuccess { available ->
                    mutableState.update {
                        it.copy(update = it.update.copy(checking = false, available = available))
                    }
                }
                .onFailure {
                    mutableState.update {
                        it.copy(update = it.update.copy(checking = false))
                    }
                }
        }
    }

    fun downloadUpdate() {
        val available = mutableState.value.update.available ?: return
        // Needs a known available update and no download in progress; each start resets progress
        // to 0 and clears the old error.
        if (mutableState.value.update.downloading) return
        viewModelScope.launch {
            mutableState.update {
                it.copy(update = it.update.copy(downloading = true, progress = 0, errorMessage = null))
            }
            runCatching {
                // The callback writes every progress value straight into state, and success then
                // sets progress to 100 whatever the last callback reported.
                updateManager.download(available) { progress ->
                    mutableState.update {
                        it.copy(update = it.update.copy(progress = progress))
                    }
                }
            }.onSuccess { file ->
                mutableState.update {
                    // downloadedFile stays set until consumeDownloadedApk or dismissUpdate clears
                    // it.
                    it.copy(update = it.update.copy(downloading = false, progress = 100, downloadedFile = file))
                }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        update = it.update.copy(
                            downloading = false,
                            errorMessage = error.message ?: "Falha na atualização."
                        )
                    )
                }
            }
        }
    }

    fun dismissUpdate() {
        mutableState.update {
            // A required update cannot be dismissed
            if (it.update.available?.updateRequired == true) {
                it
            } else {
                // Resets the whole update state, dropping the available update, any error and any
                // downloaded file together.
                it.copy(update = AppUpdateState())
            }
        }
    }

    fun consumeDownloadedApk() {
        mutableState.update {
            it.copy(update = it.update.copy(downloadedFile = null))
        }
    }

    fun logout() {
        vault.clear()
        // Assigns a fresh state instead of copying, so session, catalog, messages and update state
        // all return to their defaults, with busy false as after a start without a saved login.
        mutableState.value = OrionUiState(busy = false)
    }

    /**
     * Shared failure handler for loadKind and selectCategory; it clears loading and uses a generic
     * message when the error has none.
     */
    private fun showError(error: Throwable) {
        mutableState.update {
            it.copy(
                loading = false,
                errorMessage = error.message
                    ?: "Não foi possível carregar o conteúdo."
            )
        }
    }
}
