package com.vellavo.christmas;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see the README), not a test: launches the manifest's launcher
 * activity in Robolectric, with the real application and database, and prints its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launchIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        System.out.println(screenText(activity.findViewById(R.id.recyclerViewActivity_recyclerView)));
    }

    /**
     * The visible texts under the view, a line per view, the views of a horizontal row on one
     * line. A check box shows as [x] or [ ].
     */
    static String screenText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof CheckBox) {
            return ((CheckBox) view).isChecked() ? "[x]\n" : "[ ]\n";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
        } else if (!(view instanceof ViewGroup)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        boolean row = view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL;
        return row && text.length() > 0 ? text.toString().trim().replace('\n', ' ') + "\n" : text.toString();
    }
}
