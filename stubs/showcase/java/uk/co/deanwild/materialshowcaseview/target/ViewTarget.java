// Stand-in for the library uk.co.deanwild:materialshowcaseview: a view as a showcase target.
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewTarget implements Target {
    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        Rect bounds = getBounds();
        return new Point(bounds.centerX(), bounds.centerY());
    }

    // Window coordinates, the same as the overlay's (it fills the decor view). A missing view
    // (e.g. a list row not laid out) gives an empty rectangle: nothing is highlighted.
    @Override
    public Rect getBounds() {
        if (view == null) {
            return new Rect();
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
