/*
 * Keeps a typed reference to one view, fixed at construction.
 */
package branotia;

import android.view.View;

/** Hands a view to whoever shows something on it. */
public class ViewHolder<T extends View> {
    public final T view;

    public ViewHolder(T view) {
        this.view = view;
    }
}
