/*
 * Builds an ordered list of Intents that forms a back stack and launches it as one new task.
 * addParentStack walks parent-activity metadata and inserts each ancestor ahead of the target, so
 * the list runs from root to top. startActivities launches the whole list, or only the top intent
 * when the batch launch reports failure.
 */
package m;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable<Intent> {
    private final ArrayList<Intent> intents = new ArrayList<>();
    private final Context context;

    /**
     * Implemented by activities that supply their own parent activity intent.
     */
    public interface IntentProvider {
        Intent getParentIntent();
    }

    private TaskStackBuilder(Context context) {
        this.context = context;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent intent) {
        intents.add(intent);
        return this;
    }

    /**
     * The parent comes from IntentProvider first, then from manifest metadata through NavUtils.
     * When both give null, nothing is added.
     */
    public TaskStackBuilder addNextIntentWithParentStack(Activity activity) {
        Intent intent = null;
        if (activity instanceof IntentProvider) {
            intent = ((IntentProvider) activity).getParentIntent();
        }
        if (intent == null) {
            intent = NavUtils.getParentActivityIntent(activity);
        }
        if (intent != null) {
            ComponentName component = intent.getComponent();
            // An implicit intent has no component, so it is resolved against the package manager
            // to find the activity whose ancestors are walked.
            if (component == null) {
                component = intent.resolveActivity(context.getPackageManager());
            }
            addParentStack(component);
            addNextIntent(intent);
        }
        return this;
    }

    public TaskStackBuilder addParentStack(ComponentName componentName) {
        Intent intent;
        // insertAt stays fixed, so each newer ancestor goes in front of the one found before it.
        // Example: with list [X] and target C, where C's parent is B and B's parent is A, B goes
        // to index 1 giving [X, B], then A goes to index 1 giving [X, A, B].
        int insertAt = intents.size();
        try {
            Context context = this.context;
            while ((intent = NavUtils.getParentActivityIntent(context, componentName)) != null) {
                intents.add(insertAt, intent);
                context = this.context;
                componentName = intent.getComponent();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            // Ancestors inserted before the failure stay in the list.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void startActivities() {
        startActivities(null);
    }

    public void startActivities(Bundle options) {
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        } else {
            Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
            // A copy is flagged so the stored intent is left unchanged. The first intent starts a
            // new task, clears any existing one and returns to home when it finishes.
            intentArray[0] = new Intent(intentArray[0]).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // When the batch launch reports failure, only the top intent is started, in a new
            // task, and the intermediate stack is dropped.
            if (!ContextCompat.startActivities(context, intentArray, options)) {
                Intent intent = new Intent(intentArray[intentArray.length - 1]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

}
