package app.camera2;

import androidx.navigation.ui.AppBarConfiguration;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Navigate-up listener that never handles the event: {@code onNavigateUp} always returns false.
 * The block passed to the constructor is not used.
 */
public final class FalsePredicate implements AppBarConfiguration.OnNavigateUpListener {

	public FalsePredicate(final Function0<? extends Boolean> prop) {
	}


	@Override public final boolean onNavigateUp() {
		// The result is fixed to false, so the not-null check always passes.
		Boolean invoke = false;
		Intrinsics.checkExpressionValueIsNotNull(invoke, "invoke(...)");
		return invoke.booleanValue();
	}
}
