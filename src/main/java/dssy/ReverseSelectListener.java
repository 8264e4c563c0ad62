package dssy;

import android.view.View;
import android.view.ViewGroup;

/** A reverse-mode tab (index 0..2): selects the tapped tab and clears its siblings. */
public final class ReverseSelectListener implements View.OnClickListener {
    public final int index;

    public ReverseSelectListener(int index) {
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        ViewGroup row = (ViewGroup) v.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(i == index);
        }
    }
}
