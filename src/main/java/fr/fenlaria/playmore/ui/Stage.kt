package fr.fenlaria.playmore.ui

/** Écran de premier niveau que montre PlaymoreAppContent : chargement, source, profils ou l'app. */
enum class Stage { Loading, Source, Profiles, App }
