package app.camera2;

import android.util.Log;

import app.coroutine.ArityContinuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Moves the item to the end of the adapter's list. Once 15 items are held, the oldest one and its
 * cached bitmap are dropped first.
 */
@DebugMetadata(f = "DISAdapter.kt", l = {}, m = "invokeSuspend", c = "com.talbemex.dlsp.DISAdapter$updateData$2")
public final class UpdateDataCoroutine extends ArityContinuation
        implements Function2<CoroutineScope, Continuation<? super Integer>, Object> {
    public final ItemAdapter adapter;
    public final DISItem item;

    public UpdateDataCoroutine(ItemAdapter adapter, DISItem item, Continuation<? super UpdateDataCoroutine> continuation) {
        super(2, (Continuation<Object>) continuation);
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation) new UpdateDataCoroutine(this.adapter, this.item, (Continuation) continuation);
    }


    @Override
    public Object invoke(CoroutineScope coroutineScope, Continuation<? super Integer> continuation) {
        return ((UpdateDataCoroutine) (Continuation) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Removing first means re-adding an existing item moves it to the end instead of
        // duplicating it.
        this.adapter.items.remove(this.item);
        // With 15 or more items left, the oldest is dropped, so the list never exceeds 15 after
        // the add.
        if (this.adapter.items.size() >= 15) {
            // The oldest item's cached bitmap is evicted, keyed by its payload value, before the
            // item itself is removed.
            ItemAdapter.bitmapCache.remove(this.adapter.items.get(0).result.payload.payload.value);
            DISItem detectionItem = this.adapter.items.get(0);
            this.adapter.items.remove(detectionItem);
        }
        this.adapter.items.add(this.item);
        // The result is the value Log.d returns, wrapped as the coroutine's Integer.
        return new Integer(Log.d("dev updateData", this.item.toString()));
    }
}
