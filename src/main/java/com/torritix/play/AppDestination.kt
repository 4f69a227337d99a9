/*
 * Names the two top-level screens the app can show: catalog or account.
 */
package com.torritix.play

enum class AppDestination { CATALOG, ACCOUNT }
