package fr.fenlaria.playmore.core

/** Un canal "unifié" : plusieurs entrées qui diffusent la même chose. */
class ChannelGroup(
    val id: String,
    val main: LiveItem,
    val versions: List<LiveItem>,
)
