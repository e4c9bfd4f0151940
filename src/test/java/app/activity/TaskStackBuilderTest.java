/*
 * Verifies that TaskStackBuilder starts its intents as one task: the bottom intent goes out with
 * the new-task, clear-task and task-on-home flags, the caller's intent object keeps its own flags,
 * and no third activity starts.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskStackBuilderTest {

    @Test
    public void startsStackWithNewTaskOnBottom() {
        Application application = RuntimeEnvironment.getApplication();
        Intent bottom = new Intent().setComponent(new ComponentName(application, "com.talbemex.dlsp.MainActivity"));
        Intent top = new Intent().setComponent(new ComponentName(application, "com.talbemex.dlsp.WebViewActivity"));

        new TaskStackBuilder(application).addIntent(bottom).addIntent(top).startActivities();

        // The last started comes out first.
        assertEquals("com.talbemex.dlsp.WebViewActivity", shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // The second pop is the bottom intent, the only one expected to carry the task flags.
        Intent first = shadowOf(application).getNextStartedActivity();
        assertEquals("com.talbemex.dlsp.MainActivity", first.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, first.getFlags());
        // The caller's bottom intent still has zero flags, so the flags were set on a different
        // Intent object than the one added.
        assertEquals(0, bottom.getFlags());
        // A third pop finds nothing: exactly two activities were started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
