/*
 * Builds Main through Robolectric's create, start and resume steps, then walks the view tree from
 * the content root. It prints one indented line per view with its position, size and, for image
 * views, the drawable, so the screen can be read without a device.
 */
package com.garlano.npolls;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Main as Android does and prints what the screen holds. Its name keeps it out
 * of a plain mvn test; run it with mvn test -Dtest=LaunchMain.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain
{
    @Test
    public void launch()
    {
        Main activity = Robolectric.buildActivity(Main.class).setup().get();
        // Runs work that setup left queued on the main looper, which would otherwise not yet be in
        // the tree when it is printed.
        shadowOf(getMainLooper()).idle();
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent)
    {
        String drawable = view instanceof ImageView ? " showing " + ((ImageView) view).getDrawable() : "";
        System.out.println(indent + view.getClass().getSimpleName() + " at " + view.getLeft() + "," + view.getTop()
                + " size " + view.getWidth() + "x" + view.getHeight() + drawable);
        // Depth-first, two more spaces per level; getLeft and getTop are relative to the parent
        // view, not to the screen.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
