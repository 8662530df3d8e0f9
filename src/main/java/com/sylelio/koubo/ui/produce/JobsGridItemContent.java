/*
 * Renders one cell of a lazy jobs grid for a given index. It looks up the job in the captured
 * list, reuses or rebuilds three remembered callbacks (open, delete, menu), and hands them with
 * the store to JobGridCard. The constructor captures shared state from the enclosing screen. The
 * generic four-argument invoke unboxes its arguments and forwards them to the typed invoke, which
 * first checks change flags to decide whether the cell can be skipped.
 */
package com.sylelio.koubo.ui.produce;

import android.content.Context;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.sylelio.koubo.demo.DemoJob;
import com.sylelio.koubo.demo.DemoStore;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;

// Renders one job card of the jobs grid.
@SuppressWarnings("unused")
public final class JobsGridItemContent extends Lambda implements Function4 {
    /**
     * Indexed by the grid position, so every index passed to invoke must lie within this list's
     * bounds.
     */
    private final List items;
    private final DemoStore store;
    private final Function1 onOpenJob;
    private final CoroutineScope coroutineScope;
    private final Context context;
    /**
     * Passed only to the delete action, which receives this state object from the enclosing
     * screen.
     */
    private final MutableState pendingDelete;

    public JobsGridItemContent(List items, DemoStore store, Function1 onOpenJob, CoroutineScope coroutineScope,
            Context context, MutableState pendingDelete) {
        // Declares an arity of four, matching scope, index, composer and change flags.
        super(4);
        this.items = items;
        this.store = store;
        this.onOpenJob = onOpenJob;
        this.coroutineScope = coroutineScope;
        this.context = context;
        this.pendingDelete = pendingDelete;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changes) {
        invoke((LazyGridItemScope) scope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changes).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyGridItemScope scope, int index, Composer composer, int changes) {
        ComposerKt.sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq");
        int dirtyFlags;
        // When the caller has not already reported whether the scope changed, the composer is
        // asked: 4 marks it changed, 2 marks it the same.
        if ((changes & 6) == 0) {
            dirtyFlags = (composer.changed(scope) ? 4 : 2) | changes;
        } else {
            dirtyFlags = changes;
        }
        // Index bits follow the same pattern: 32 for changed, 16 for unchanged.
        if ((changes & 0x30) == 0) {
            dirtyFlags |= composer.changed(index) ? 32 : 16;
        }
        // The body runs unless the masked flags equal 146 and the composer allows skipping; in
        // that case the cell jumps to its group end and keeps its previous output.
        if ((dirtyFlags & 0x93) != 146 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(699646206, dirtyFlags, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)");
            }

            DemoJob demoJob = (DemoJob) this.items.get(index);
            composer.startReplaceGroup(-1976673238);
            composer.startReplaceGroup(2014449031);
            // The open callback is rebuilt only when onOpenJob or the job instance changes, so the
            // card receives the same callback object across recompositions.
            boolean changed = composer.changed(this.onOpenJob) | composer.changedInstance(demoJob);
            Object rememberedValue = composer.rememberedValue();
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new JobsGridOpenJobAction(this.onOpenJob, demoJob);
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 function0 = (Function0) rememberedValue;
            composer.endReplaceGroup();

            composer.startReplaceGroup(2014452029);
            // The delete callback depends on the job, the store and the coroutine scope, and is
            // recreated when any of these changes.
            boolean changedInstance = composer.changedInstance(demoJob) | composer.changedInstance(this.store) | composer.changedInstance(this.coroutineScope);
            Object rememberedValue2 = composer.rememberedValue();
            if (changedInstance || rememberedValue2 == Composer.Companion.getEmpty()) {
                rememberedValue2 = new JobsGridDeleteJobAction(demoJob, this.store, this.coroutineScope, this.pendingDelete);
                composer.updateRememberedValue(rememberedValue2);
            }
            Function0 function02 = (Function0) rememberedValue2;
            composer.endReplaceGroup();

            composer.startReplaceGroup(2014482382);
            // The menu action also captures the Android context, so a new context causes it to be
            // rebuilt.
            boolean changedInstance2 = composer.changedInstance(this.coroutineScope) | composer.changedInstance(this.store) | composer.changedInstance(this.context) | composer.changedInstance(demoJob);
            Object rememberedValue3 = composer.rememberedValue();
            if (changedInstance2 || rememberedValue3 == Composer.Companion.getEmpty()) {
                rememberedValue3 = new JobsGridMenuAction(this.coroutineScope, this.store, this.context, demoJob);
                composer.updateRememberedValue(rememberedValue3);
            }
            Function0 function03 = (Function0) rememberedValue3;
            composer.endReplaceGroup();

            // The last argument combines the stability flags: the store's flag in the low bits and
            // the job's flag shifted by three into the second parameter's slot.
            JobsScreenKt.JobGridCard(this.store, demoJob, function0, function02, function03, composer, DemoStore.$stable | (DemoJob.$stable << 3));
            composer.endReplaceGroup();

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
