package com.torritix.play.core.network

import com.torritix.play.core.model.Credentials
import com.torritix.play.core.model.MediaKind
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object XtreamUrlFactory {
    /** What users type ("panel.tv:8080/") becomes a base URL: http when no scheme is given, no trailing slash. */
    fun normalizeServer(server: String): String {
        val trimmed = server.trim().trimEnd('/')
        return if ("://" in trimmed) trimmed else "http://$trimmed"
    }

    fun api(credentials: Credentials, action: String?, parameters: Map<String, String>): String =
        base(credentials).addPathSegment("player_api.php")
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
            .apply {
                if (action != null) addQueryParameter("action", action)
                parameters.forEach { (key, value) -> addQueryParameter(key, value) }
            }
            .build().toString()

    fun media(credentials: Credentials, id: Long, kind: MediaKind, extension: String): String =
        base(credentials)
            .addPathSegment(kind.path)
            .addPathSegment(credentials.username)
            .addPathSegment(credentials.password)
            .addPathSegment(if (extension.isBlank()) "$id" else "$id.$extension")
            .build().toString()

    /** The session's server is already normalized by OrionRepository.authenticate. */
    private fun base(credentials: Credentials): HttpUrl.Builder = credentials.server.toHttpUrl().newBuilder()
}
