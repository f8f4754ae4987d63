/*
 * Shows a profile as its avatar dot alone, using the model's display name and the avatar stored
 * for that profile id.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Profile

@Composable
internal fun ParentalProfileContent(
    model: AppModel,
    profile: Profile,
) {
    ProfileDot(
        model.displayName(profile),
        model.avatar(profile.id),
    )
}
