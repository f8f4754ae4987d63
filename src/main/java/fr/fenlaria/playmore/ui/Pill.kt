package fr.fenlaria.playmore.ui

/** Pastille : icône, titre et rangée de choix ; `onPick` reçoit l'indice choisi. */
class Pill(
    val icon: String,
    val title: String,
    val items: List<Pair<String, Boolean>>,   // libellé + actif
    val onPick: (Int) -> Unit,
)
