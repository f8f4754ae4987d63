/*
 * Shows a profile as its avatar dot alone, using the model's display name and the avatar stored
 * for that profile id.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Profile

@Composable
private fun ParentalProfileContent(
    model: AppModel,
    profile: Profile,
) {
    ProfileDot(
        name = model.displayName(profile),
        photoDataUrl = model.avatar(profile.id),
    )
}
