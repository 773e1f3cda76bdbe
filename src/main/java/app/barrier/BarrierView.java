/*
 * Implements a ConstraintLayout helper view that keeps itself GONE and forwards its settings to a
 * Barrier from app.layout. Each constructor hides the view. The b override builds the Barrier,
 * applies any XML attributes to it, stores it in the inherited field e and then calls f. setType
 * converts the direction-relative types before passing them to the Barrier.
 */
package app.barrier;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintHelper;

import app.layout.Barrier;

public class BarrierView extends ConstraintHelper
{

    private int type;
    private Barrier helper;
    private int resolvedType;

    public BarrierView(Context context)
    {
        super(context);
        super.setVisibility(GONE);
    }

    public BarrierView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.setVisibility(GONE);
    }

    @Override
    protected void b(AttributeSet attrs)
    {
        super.b(attrs);
        // Created before the attribute loop because both setType and the gone-widgets branch write
        // to it.
        this.helper = new Barrier();
        if(attrs != null){
            TypedArray array = this.getContext().obtainStyledAttributes(attrs, BarrierAttrs.barrierAttrIds);
            int N = array.getIndexCount();

            for(int i = 0; i < N; ++i) {
                int attr = array.getIndex(i);
                if(attr == BarrierAttrs.barrierType) {
                    this.setType(array.getInt(attr, 0));
                } else if(attr == BarrierAttrs.barrierAllowsGoneWidgets) {
                    this.helper.setAllowsGoneWidgets(array.getBoolean(attr, true));
                }
            }
        }

        this.e = this.helper;
        this.f();
    }

    public int getType() {
        return this.type;
    }

    public void setAllowsGoneWidget(boolean allowsGoneWidget) {
        this.helper.setAllowsGoneWidgets(allowsGoneWidget);
    }

    // Types 5 and 6 depend on the layout direction and resolve to 0 or 1.
    public void setType(int barrierType) {
        this.type = barrierType;
        this.resolvedType = barrierType;
        // Layout direction 1 is right-to-left. Example: type 5 becomes 1 under right-to-left and 0
        // otherwise, and type 6 does the reverse; any other value passes through unchanged. The
        // mapping is fixed when this method runs, so a later direction change needs another
        // setType call, while getType keeps returning the unmapped value.
        boolean isRtl = 1 == this.getResources().getConfiguration().getLayoutDirection();
        if(isRtl) {
            if(this.type == 5) {
                this.resolvedType = 1;
            } else if(this.type == 6) {
                this.resolvedType = 0;
            }
        } else if(this.type == 5) {
            this.resolvedType = 0;
        } else if(this.type == 6) {
            this.resolvedType = 1;
        }

        this.helper.setBarrierType(this.resolvedType);
    }
}
