// Stand-in for the library uk.co.deanwild:materialshowcaseview: showcases shown one after another.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int next;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        if (config != null) {
            item.setConfig(config);
        }
        item.setOnDismissed(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
        items.add(item);
        return this;
    }

    // The sequence shows once per install: its id is stored when the last item is dismissed.
    public void start() {
        if (MaterialShowcaseView.hasFired(activity, sequenceId)) {
            return;
        }
        // After a restart this starts again at the first item, while the library resumes after the
        // last item dismissed before.
        showNext();
    }

    private void showNext() {
        while (next < items.size()) {
            if (items.get(next++).show()) {
                return;
            }
        }
        MaterialShowcaseView.setFired(activity, sequenceId);
    }
}
