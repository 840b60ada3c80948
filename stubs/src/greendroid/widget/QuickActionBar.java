/* Stand-in for the GreenDroid library, which no registry serves: only what the in-call menu calls. */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A small stand-in for the GreenDroid library's QuickActionBar: the quick actions in one row,
 * each an icon above its title.
 */
public class QuickActionBar extends QuickActionWidget {

    public QuickActionBar(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(Context context, List<QuickAction> quickActions) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < quickActions.size(); i++) {
            QuickAction action = quickActions.get(i);
            TextView item = new TextView(context);
            item.setText(action.mTitle);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(16, 8, 16, 8);
            item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
            item.setClickable(true);
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuickActionClicked(position);
                }
            });
            bar.addView(item);
        }
        return bar;
    }
}
