/*
 * Builds the three entries of a slot's dropdown menu (full view, change channel, remove) as a
 * composable body called with a ColumnScope. Each entry's click handler is a lambda stored in the
 * composer and rebuilt only when the values it captures change, so recomposition reuses the same
 * handler objects. Every handler first closes the menu by setting the shared menu state to false,
 * then acts. It either passes item to onFull, calls onPick, or removes the slot at index from
 * multiview.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Multiview

/** Contenu du menu d'une case : passer en plein écran / plein format,
 *  changer de chaîne, retirer. */
internal class SlotMenuContent(
    private val item: LiveItem?,
    private val onFull: (LiveItem) -> Unit,
    private val onPick: () -> Unit,
    private val multiview: Multiview,
    private val index: Int,
    private val menu: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the change flags allow it and the composer is skipping, the whole body is skipped
        // and the menu items already shown stay as they were.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events wrap the body only while a trace is being recorded; the traceEventEnd call
        // at the end closes the one opened here.
        if (isTraceInProgress()) {
            traceEventStart(
            -1147567904,
            changed,
            -1,
            "fr.fenlaria.playmore.ui.Slot.<anonymous>.<anonymous>.<anonymous> (MultiviewScreen.kt:143)",
            )
        }
        // The label content comes from shared singleton lambdas, so it is the same instance on
        // every recomposition.
        val fullText = `ComposableSingletons$MultiviewScreenKt`.lambda_1
        composer.startReplaceGroup(1880521650)
        // The full-view handler captures item and onFull, so a change to either one rebuilds the
        // stored lambda.
        val fullInvalid = composer.changed(this.item) or composer.changed(this.onFull)
        var fullRemembered = composer.rememberedValue()
        // Empty means nothing has been remembered yet, which is the case on first composition, so
        // the lambda is built then as well.
        if (fullInvalid || fullRemembered == Composer.Companion.Empty) {
            fullRemembered =
                    {
                        onFullItemPicked(
                        this.item,
                        this.onFull,
                        this.menu
                        )
                    }
            composer.updateRememberedValue(fullRemembered)
        }
        val onFullClick = fullRemembered as () -> Unit
        // Each replace group is closed before the next entry is emitted, so each stored handler
        // stays attached to its own entry.
        composer.endReplaceGroup()
        DropdownMenuItem(
        fullText,
        onFullClick,
        null,
        null,
        `ComposableSingletons$MultiviewScreenKt`.lambda_2,
        false,
            null,
            null,
            null,
            composer,
            24582,
            492,
        )
        val pickText = `ComposableSingletons$MultiviewScreenKt`.lambda_3
        composer.startReplaceGroup(1880527307)
        // Only onPick is compared here, so this handler is kept across recompositions where just
        // item, multiview or index change.
        val pickInvalid = composer.changed(this.onPick)
        var pickRemembered = composer.rememberedValue()
        if (pickInvalid || pickRemembered == Composer.Companion.Empty) {
            pickRemembered =
                    {
                        onPickDismiss(this.onPick, this.menu)
                    }
            composer.updateRememberedValue(pickRemembered)
        }
        val onPickClick = pickRemembered as () -> Unit
        composer.endReplaceGroup()
        DropdownMenuItem(
        pickText,
        onPickClick,
        null,
        null,
        `ComposableSingletons$MultiviewScreenKt`.lambda_4,
        false,
            null,
            null,
            null,
            composer,
            24582,
            492,
        )
        val removeText = `ComposableSingletons$MultiviewScreenKt`.lambda_5
        composer.startReplaceGroup(1880533359)
        // Removal depends on both the multiview and the slot index, so a change to either one
        // rebuilds the handler.
        val removeInvalid = composer.changed(this.multiview) or composer.changed(this.index)
        var removeRemembered = composer.rememberedValue()
        if (removeInvalid || removeRemembered == Composer.Companion.Empty) {
            removeRemembered =
                    {
                        onRemoveDismiss(this.multiview, this.index, this.menu)
                    }
            composer.updateRememberedValue(removeRemembered)
        }
        val onRemoveClick = removeRemembered as () -> Unit
        composer.endReplaceGroup()
        DropdownMenuItem(
        removeText,
        onRemoveClick,
        null,
        null,
        `ComposableSingletons$MultiviewScreenKt`.lambda_6,
        false,
            null,
            null,
            null,
            composer,
            24582,
            492,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * Closes the menu even when item is null; onFull runs only with a non-null item, so on an
     * empty slot this entry just dismisses the menu.
     */
    private fun onFullItemPicked(
        item: LiveItem?,
        onFull: (LiveItem) -> Unit,
        menu: MutableState<Boolean>,
    ) {
        menu.value = false
        item?.let(onFull::invoke)
    }

    /**
     * The menu state is set to false before onPick runs, so it is already cleared even if onPick
     * throws.
     */
    private fun onPickDismiss(onPick: () -> Unit, menu: MutableState<Boolean>) {
        menu.value = false
        onPick()
    }

    /**
     * Uses the index held by this instance, not a position looked up at click time, and clears the
     * menu before removing that slot.
     */
    private fun onRemoveDismiss(multiview: Multiview, index: Int, menu: MutableState<Boolean>) {
        menu.value = false
        multiview.remove(index)
    }
}
