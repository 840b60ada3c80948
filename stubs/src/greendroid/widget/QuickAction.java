/* Stand-in for the GreenDroid library, which no registry serves: only what the in-call menu calls. */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A small stand-in for the GreenDroid library's QuickAction: one entry (icon and title) of a
 * QuickActionWidget.
 */
public class QuickAction {

    Drawable mDrawable;
    CharSequence mTitle;

    public QuickAction(Context ctx, int drawableId, int titleId) {
        mDrawable = ctx.getResources().getDrawable(drawableId, ctx.getTheme());
        mTitle = ctx.getText(titleId);
    }
}
