// Stand-in for the library uk.co.deanwild:materialshowcaseview: the look a sequence gives its items.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;

public class ShowcaseConfig {
    int maskColor = 0xDD000000;
    int contentTextColor = Color.WHITE;
    int dismissTextColor = 0xFFFFC107;
}
