package com.torritix.play.core.model

data class Category(val id: String, val name: String)
