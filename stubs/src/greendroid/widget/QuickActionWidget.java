/* Stand-in for the GreenDroid library, which no registry serves: only what the in-call menu calls. */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A small stand-in for the GreenDroid library's QuickActionWidget: a popup that shows the added
 * quick actions next to an anchor view and reports the position of the one clicked.
 */
public abstract class QuickActionWidget extends PopupWindow {

    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context mContext;
    private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
    private OnQuickActionClickListener mOnQuickActionClickListener;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addQuickAction(QuickAction action) {
        if (action != null) {
            mQuickActions.add(action);
        }
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        mOnQuickActionClickListener = listener;
    }

    public void show(View anchor) {
        setContentView(createContentView(mContext, mQuickActions));
        showAsDropDown(anchor);
    }

    /** Builds the popup's content: one clickable view per action, which calls onQuickActionClicked. */
    protected abstract View createContentView(Context context, List<QuickAction> quickActions);

    protected void onQuickActionClicked(int position) {
        if (mOnQuickActionClickListener != null) {
            mOnQuickActionClickListener.onQuickActionClicked(this, position);
        }
        dismiss();
    }
}
