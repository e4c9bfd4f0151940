package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class for constructing synthetic back stacks for cross-task navigation
 */
public final class TaskStackBuilder implements Iterable<Intent> {

    /**
     * Index 0 is the bottom of the back stack, and the last entry is the activity shown.
     */
    public final ArrayList<Intent> mIntents = new ArrayList<Intent>();
    public final Context mContext;

    public TaskStackBuilder(Context context) {
        mContext = context;
    }

    /**
     * Add a new Intent to the task stack. The most recently added Intent will invoke
     * the Activity at the top of the final task stack.
     *
     * @param nextIntent Intent for the next Activity in the synthetic task stack
     * @return This TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addIntent(Intent nextIntent) {
        // An explicit component is used as is. Otherwise the intent is resolved so its manifest
        // parents can still be added. An unresolvable intent is added without parents.
        ComponentName target = nextIntent.getComponent();
        if (target == null) {
            target = nextIntent.resolveActivity(mContext.getPackageManager());
        }
        if (target != null) {
            addParentActivities(target);
        }
        mIntents.add(nextIntent);
        return this;
    }

    /**
     * Add the activity parent chain as specified by manifest &lt;meta-data&gt; elements
     * to the task stack builder.
     *
     * @param sourceActivityName Source activity to inspect for meta-data
     * @return This TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addParentActivities(ComponentName sourceActivityName) {
        // Every parent goes in at the same index, so each higher ancestor lands before the one
        // found earlier and the root ends up first. E.g. with [X], C's parent B and grandparent A
        // give [X, A, B]; addIntent then appends C.
        final int insertAt = mIntents.size();
        try {
            Intent parent = NavUtils.getParentActivityIntent(mContext, sourceActivityName);
            while (parent != null) {
                mIntents.add(insertAt, parent);
                parent = NavUtils.getParentActivityIntent(mContext, parent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Parents inserted before the failure stay in the list.
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);

        }
        return this;
    }

    /**
     * @deprecated You should not call this method directly, instead you should only call
     * {@code startActivities}.
     */
    @Deprecated
    @Override
    public Iterator<Intent> iterator() {
        return mIntents.iterator();
    }

    /**
     * Start the task stack constructed by this builder. The first Intent is copied
     * with {@link Intent#FLAG_ACTIVITY_NEW_TASK}, {@link Intent#FLAG_ACTIVITY_CLEAR_TASK} and
     * {@link Intent#FLAG_ACTIVITY_TASK_ON_HOME} added before the stack is started.
     */
    public void startActivities() {
        // At least one intent is required.
        if (mIntents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }

        // Only a copy of the first intent gets the flags, so the stored intents stay unchanged and
        // repeated calls behave the same. NEW_TASK with CLEAR_TASK starts a fresh task, clearing
        // the activities of one that already exists. TASK_ON_HOME puts home behind it, so backing
        // out of the root returns to the launcher.
        Intent[] intents = mIntents.toArray(new Intent[mIntents.size()]);
        intents[0] = new Intent(intents[0]).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        ContextCompat.startActivities(mContext, intents, null);
    }
}
