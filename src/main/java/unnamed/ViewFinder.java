/*
 * Caches findViewById results for each parent view in a SparseArray stored as that view's tag, so
 * repeated lookups of an id skip the hierarchy search.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

public final class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View v, int id) {
        // The tag must hold only this cache; any other non-null tag makes the cast throw
        // ClassCastException.
        SparseArray<View> viewArr = (SparseArray<View>) v.getTag();
        if (viewArr == null) {
            viewArr = new SparseArray<>();
            v.setTag(viewArr);
        }
        View childView = viewArr.get(id);
        // An id that is not found caches null, so it is searched for again on the next call.
        if (childView == null) {
            childView = v.findViewById(id);
            viewArr.put(id, childView);
        }
        return (T) childView;
    }
}
