package app.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.project.activities.HelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its host does (README): the stub tours server on the sample data, then the
 * launcher activity; prints each screen it reaches and the texts that screen shows. On a first
 * run that is Help, closed with its button, then the main screen with the store list.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        Intent next = launchApp();
        System.out.println("== PreloaderActivity");

        while (next != null) {
            Activity screen = Robolectric.buildActivity(screenClass(next), next).setup().get();
            waitFor(() -> true);
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView());

            next = null;
            if (screen instanceof HelpActivity) {
                screen.findViewById(R.id.close).performClick();
                next = shadowOf(screen).getNextStartedActivity();
            }
        }
    }

    protected static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    protected static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            shadowOf((ListView) view).populateItems();
        }
        if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
