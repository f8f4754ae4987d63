/*
 * Builds the app's modal dialogs in Jetpack Compose: a centred alert with an optional text field,
 * a bottom sheet with one red action above a separate cancel card, and a full-width form sheet for
 * entering or creating a four-digit code. Every button path calls onDismiss alongside its own
 * action, so callers close the dialog through their own state. CodeSheet and NewCodeSheet keep the
 * typed text, an error flag and a FocusRequester in remember, and pass them down to CodeField.
 * Each dialog that has a field requests focus once, through LaunchedEffect(Unit), after it first
 * enters composition.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fenlaria.playmore.core.Parental

/**
 * Card background shared by IosAlert, AlertLabel's container and both IosConfirm cards.
 */
private val AlertGrey = Color(0xFF2C2C2E)
/**
 * Kept internal so other files in this module can reuse it; it colours ordinary alert buttons and
 * every "Annuler" label here.
 */
internal val Blue = Color(0xFF0A84FF)
/** Accent colour of checks and add actions: the same blue. */
internal val Accent = Blue

/** Text button in Blue ink, faded to 35% and inert while disabled. */
@Composable fun InkButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(text, modifier.clickable(enabled = enabled, onClick = onClick).padding(horizontal = 4.dp, vertical = 8.dp), style = pmInk(PmText.body + 1f, if (enabled) Blue else Blue.copy(0.35f)))
}

/** Hairline separator between the fields of a form group, inset 16dp from the start. */
@Composable fun Hairline() {
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Pm.Hairline)
}

/**
 * The text field is controlled: field is its placeholder and is only shown when non-null, and
 * typed text reaches the screen only if the caller writes onValue's argument back into value.
 */
@Composable fun IosAlert(title: String, message: String? = null, field: String? = null, value: String = "", onValue: (String) -> Unit = {}, onDismiss: () -> Unit, buttons: List<AlertButton>) {
    Dialog(onDismiss) { Column(Modifier.width(270.dp).clip(RoundedCornerShape(14.dp)).background(AlertGrey)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 19.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = pm(17f, FontWeight.SemiBold), textAlign = TextAlign.Center)
            message?.let { Text(it, style = pm(13f).copy(lineHeight = 17.sp), textAlign = TextAlign.Center) }
            field?.let { placeholder ->
                val requester = remember { FocusRequester() }
                Box(Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF1C1C1E)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                    // The placeholder sits underneath the transparent field in the same Box and
                    // disappears as soon as value is non-empty.
                    if (value.isEmpty()) Text(placeholder, style = pm(13f, color = Color.White.copy(0.3f)))
                    BasicTextField(value, onValue, Modifier.fillMaxWidth().focusRequester(requester), textStyle = pm(13f), singleLine = true, cursorBrush = SolidColor(Color.White))
                }
                // Keyed on Unit, so focus is requested once when the field appears, not again on
                // each keystroke.
                LaunchedEffect(Unit) { requester.requestFocus() }
            }
        }
        HorizontalDivider(color = Color.White.copy(0.18f), thickness = 0.5.dp)
        // Exactly two buttons sit side by side; any other count, including one or three, falls to
        // the stacked branch, and an empty list leaves only the divider.
        if (buttons.size == 2) Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.Top) {
            buttons.forEachIndexed { index, button ->
                if (index == 1) Box(Modifier.width(0.5.dp).fillMaxHeight().background(Color.White.copy(0.18f)))
                // weight(1f) on both buttons splits the width left after the separator evenly,
                // about 134.75dp each in the 270dp card.
                AlertLabel(button, Modifier.weight(1f).fillMaxHeight(), onDismiss)
            }
        } else buttons.forEachIndexed { index, button ->
            if (index > 0) HorizontalDivider(color = Color.White.copy(0.18f), thickness = 0.5.dp)
            AlertLabel(button, Modifier.fillMaxWidth().height(44.dp), onDismiss)
        }
    } }
}

@Composable private fun AlertLabel(button: AlertButton, modifier: Modifier, onDismiss: () -> Unit) {
    // Destructive buttons are red; everything else uses Blue.
    val color = if (button.destructive) Color(0xFFFF453A) else Blue
    // A tap calls onDismiss before the button's action; disabled buttons ignore taps and draw
    // their colour at 35% opacity. Primary and cancel buttons are drawn semibold.
    Box(modifier.clickable(enabled = button.enabled) { onDismiss(); button.onClick() }, contentAlignment = Alignment.Center) {
        Text(button.text, style = pm(17f, if (button.primary || button.cancel) FontWeight.SemiBold else FontWeight.Normal, if (button.enabled) color else color.copy(0.35f)))
    }
}

@Composable fun IosConfirm(title: String, message: String?, action: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // usePlatformDefaultWidth = false lets the outer column cover the whole window, so a tap
    // anywhere outside the cards reaches its dismiss handler.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // Passing this source with indication = null makes the backdrop tap dismiss without a
        // ripple.
        val source = remember { MutableInteractionSource() }
        // spacedBy with Alignment.Bottom stacks the two cards at the bottom with 8dp between them,
        // and navigationBarsPadding keeps them clear of the navigation bar.
        Column(Modifier.fillMaxSize().clickable(source, indication = null, onClick = onDismiss).navigationBarsPadding().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom)) {
            Column(Modifier.fillMaxWidth().widthIn(max = 420.dp).align(Alignment.CenterHorizontally).clip(RoundedCornerShape(14.dp)).background(AlertGrey)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, style = pm(13f, FontWeight.SemiBold, Color.White.copy(0.6f)), textAlign = TextAlign.Center)
                    message?.let { Text(it, style = pm(13f, color = Color.White.copy(0.6f)), textAlign = TextAlign.Center) }
                }
                HorizontalDivider(color = Color.White.copy(0.18f), thickness = 0.5.dp)
                // Confirming closes the sheet first, then runs onConfirm.
                Box(Modifier.fillMaxWidth().height(56.dp).clickable { onDismiss(); onConfirm() }, contentAlignment = Alignment.Center) { Text(action, style = pm(20f, color = Color(0xFFFF453A))) }
            }
            // The cancel card only dismisses; both cards cap at 420dp and centre on wider screens.
            Box(Modifier.fillMaxWidth().widthIn(max = 420.dp).align(Alignment.CenterHorizontally).height(56.dp).clip(RoundedCornerShape(14.dp)).background(AlertGrey).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) { Text("Annuler", style = pm(20f, FontWeight.SemiBold, Blue)) }
        }
    }
}

/**
 * Shared frame for the code sheets: an "Annuler" link on the left of a 56dp header, a centred
 * title, and caller content laid out in a ColumnScope, capped at 540dp wide.
 */
@Composable private fun FormSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxWidth().widthIn(max = 540.dp).padding(horizontal = 12.dp).clip(RoundedCornerShape(28.dp)).background(Color.Black).padding(bottom = 24.dp)) {
            Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.TopStart) {
                Text("Annuler", Modifier.align(Alignment.CenterStart).clickable(onClick = onDismiss).padding(horizontal = 20.dp, vertical = 8.dp), style = pm(17f, color = Blue))
                Text(title, Modifier.align(Alignment.Center), style = pm(17f, FontWeight.SemiBold))
            }
            Column(Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) { content() }
        }
    }
}

/**
 * The focus requester is attached only when given, so a sheet can choose which single field takes
 * initial focus.
 */
@Composable internal fun CodeField(placeholder: String, value: String, focus: FocusRequester? = null, onChange: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
        // Input is masked by PasswordVisualTransformation and opens the numeric password keyboard;
        // the filter below means "12a345" arrives at onChange as "1234".
        if (value.isEmpty()) Text(placeholder, style = pm(PmText.body + 1f, color = Color.White.copy(0.3f)))
        // Only digits are kept, at most four of them
        BasicTextField(value, { onChange(it.filter(Char::isDigit).take(4)) }, Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier), textStyle = pm(PmText.body + 1f), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true, cursorBrush = SolidColor(Color.White))
    }
}

/**
 * check decides the outcome: true closes the sheet, false shows the error and clears the field for
 * another try.
 */
@Composable fun CodeSheet(title: String, message: String, onDismiss: () -> Unit, check: (String) -> Boolean) {
    val code = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    FormSheet(title, onDismiss) {
        FormGroup {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Any edit also clears the error flag, so the message vanishes as soon as the user
                // types again.
                Box(Modifier.weight(1f).fillMaxWidth()) { CodeField("Code", code.value, focus) { code.value = it; wrong.value = false } }
                // Enabled only at length 4, which after CodeField's filter means exactly four
                // digits.
                InkButton("Valider", enabled = code.value.length == 4, modifier = Modifier.padding(start = 12.dp)) { if (check(code.value)) onDismiss() else { wrong.value = true; code.value = "" } }
            }
        }
        // The error text replaces the note rather than adding to it.
        if (wrong.value) Text("Code incorrect.", modifier = Modifier.padding(start = 20.dp, top = 8.dp), style = pm(PmText.caption, color = Color(0xFFFF453A))) else Note(message)
    }
    // Runs once after first composition, giving the code field focus when the sheet opens. The
    // field lives in the dialog's own window, which may not be laid out yet: requestFocus then
    // throws, and the sheet opens without the focus rather than crashing.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/**
 * Saving needs the first code to pass Parental.valid and the confirmation to match it; "1234"
 * against "1243" stays disabled, with no error shown.
 */
@Composable fun NewCodeSheet(title: String = "Code parental", footer: String = "Quatre chiffres. Il verrouille les catégories que vous choisissez, sur tous vos appareils.", onDismiss: () -> Unit, done: (String) -> Unit) {
    val code = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    FormSheet(title, onDismiss) {
        // Only the first field gets the requester, so the sheet opens with focus on "Nouveau
        // code".
        FormGroup { CodeField("Nouveau code", code.value, focus) { code.value = it }; Hairline(); CodeField("Confirmer", again.value) { again.value = it } }
        Note(footer)
        Spacer(Modifier.height(28.dp))
        // Recomputed on every recomposition from both fields, so the save state follows each
        // keystroke.
        val valid = Parental.valid(code.value) && code.value == again.value
        // The first argument to clickable is enabled; done receives the code before onDismiss, the
        // reverse of the alert buttons' order.
        FormGroup { Box(Modifier.fillMaxWidth().clickable(valid) { done(code.value); onDismiss() }.padding(horizontal = 16.dp, vertical = 14.dp), contentAlignment = Alignment.Center) { Text("Enregistrer", style = pm(PmText.body + 1f, color = if (valid) Blue else Color.White.copy(0.3f))) } }
    }
    // Focuses the first field once when the sheet opens (not at all if the dialog's field is not
    // attached yet, as above).
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
