/*
 * Holds a subscriber's account and plan details; the nullable dates, monthly value and days
 * remaining may be absent.
 */
package com.torritix.play.core.model

data class Account(
    val username: String,
    val customerName: String,
    val planName: String,
    val expiresAtEpoch: Long?,
    val lastPaymentAtEpoch: Long?,
    val monthlyValue: Double?,
    val paymentMethod: String,
    val subscriptionStatus: String,
    val daysRemaining: Int?,
    val maxConnections: Int,
    val isTrial: Boolean,
    val email: String,
    val phone: String,
    val profileComplete: Boolean,
    val accessTier: String
)
