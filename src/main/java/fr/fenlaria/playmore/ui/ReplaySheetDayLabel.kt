/*
 * Draws a padded, semibold footnote heading for one day inside a lazy list item.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DayLabel(day: Long?) {
  // `day` is asserted non-null, so passing null throws NullPointerException at composition.
  Text(
    dayLabel(day!!),
    modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 8.dp),
    style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary),
  )
}
