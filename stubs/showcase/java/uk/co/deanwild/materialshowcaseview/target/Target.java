// Stand-in for the library uk.co.deanwild:materialshowcaseview: what a showcase highlights.
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

public interface Target {
    Point getPoint();

    Rect getBounds();
}
