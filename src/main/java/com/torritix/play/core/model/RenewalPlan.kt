package com.torritix.play.core.model

/**
 * durationDays is a whole-day count with no range check; price is a floating-point Double.
 */
data class RenewalPlan(val id: String, val name: String, val price: Double, val durationDays: Int)
