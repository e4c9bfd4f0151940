package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Clickable span that, when clicked, performs an action on its {@link AccessibilityNodeInfoCompat},
 * passing its own ID in the action arguments.
 */
public final class AccessibilitySpan extends ClickableSpan {
	// The span unique ID
	public final int spanId;

	// The host the action is performed on
	public final AccessibilityNodeInfoCompat host;

	// The action performed on the host
	public final int actionId;

	public AccessibilitySpan(int spanId, AccessibilityNodeInfoCompat host, int actionId) {
		this.spanId = spanId;
		this.host = host;
		this.actionId = actionId;
	}

	/**
	 * Performs the stored action on the host, with this span's ID in the arguments.
	 * @param view the clicked view
	 */
	@Override public void onClick(View view) {
		// The span ID travels in the arguments under this key, so the provider can tell which span
		// was clicked.
		final Bundle arguments = new Bundle();
		arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
		// The stored action ID is passed as the action argument of performAction.
		host.performAction(actionId, arguments);
	}

}
