package com.torritix.play.core.security

import android.content.Context
import com.torritix.play.core.model.Credentials
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Keeps the remembered login as JSON in the app's private preferences. */
class CredentialVault(context: Context) {
    private val preferences = context.getSharedPreferences("orion_vault", Context.MODE_PRIVATE)

    fun load(): Credentials? = preferences.getString(KEY, null)?.let {
        runCatching { Json.decodeFromString<Credentials>(it) }.getOrNull()
    }

    fun save(credentials: Credentials) {
        preferences.edit().putString(KEY, Json.encodeToString(credentials)).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "credentials"
    }
}
