package com.torritix.play.core.model

/**
 * durationDays is a whole-day count with no range check; value is a floating-point Double.
 */
data class RenewalPlan(val id: String, val name: String, val value: Double, val durationDays: Int)
