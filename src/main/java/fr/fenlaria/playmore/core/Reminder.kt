package fr.fenlaria.playmore.core

// Rappel de programme planifié.
data class Reminder(val id: String, val sourceId: String, val channelId: String, val channelName: String, val title: String, val start: Long)
