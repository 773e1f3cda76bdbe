// Stand-in for androidx.databinding.ViewDataBinding: the data-binding runtime (databinding-runtime) is not served.
package androidx.databinding;

import android.view.View;

/** A generated binding: the root view of its layout (the subclasses hold the views). */
public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        // Unlike the library, this drops the component.
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
