package app.camera2;

import androidx.navigation.ui.AppBarConfiguration;

import kotlin.jvm.functions.Function0;

/**
 * Navigate-up listener that never handles the event: {@code onNavigateUp} always returns false.
 * The block passed to the constructor is not used.
 */
public final class FalsePredicate implements AppBarConfiguration.OnNavigateUpListener {

	public FalsePredicate(final Function0<? extends Boolean> prop) {
	}


	@Override public final boolean onNavigateUp() {
		Boolean invoke = false;
		return invoke.booleanValue();
	}
}
