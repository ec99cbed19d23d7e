/*
 * Base for menu popups. It measures how wide a list of menu items needs to be and routes list
 * clicks back to the menu builder. Anchor, gravity, offsets and other setup are left to
 * subclasses. Its presenter hooks do nothing or return false or 0.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.ShowableListMenu;

public abstract class MenuPopupBase implements ShowableListMenu, MenuPresenter, AdapterView.OnItemClickListener {
    /**
     * Returns the widest item width, capped at maxWidth. An empty adapter returns 0, and once any
     * item reaches maxWidth the loop stops and returns maxWidth.
     */
    public static int measureContentWidth(ListAdapter listAdapter, Context context, int maxWidth) {
        int itemView;
        int measured = 0;
        // Unspecified specs let each item report its natural width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = listAdapter.getCount();
        int type = 0;
        View view = null;
        FrameLayout frameLayout = null;
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            }
            int positionType = listAdapter.getItemViewType(i);
            // A recycled view is reused only between positions of the same view type, so the
            // adapter is never handed a convertView built for another type.
            if (positionType != type) {
                type = positionType;
                view = null;
            }
            // One parent is created lazily, only when there is at least one item, and is shared by
            // every getView call.
            if (frameLayout == null) {
                frameLayout = new FrameLayout(context);
            }
            view = listAdapter.getView(i, view, frameLayout);
            view.measure(widthMeasureSpec, heightMeasureSpec);
            itemView = view.getMeasuredWidth();
            // For example, widths 120 then 300 with maxWidth 250 return 250 at the second item
            // without measuring the rest.
            if (itemView >= maxWidth) {
                return maxWidth;
            }
            if (itemView > measured) {
                measured = itemView;
            }
            i++;
        }
        return measured;
    }

    public Rect epicenterBounds;

    public abstract void setAnchorView(View view);

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void setGravity(int gravity);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setMenu(MenuBuilder menuBuilder);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener);

    public abstract void setShowTitle(boolean showTitle);

    public abstract void setVerticalOffset(int offset);

    @Override
    public final void k(Context context, MenuBuilder menuBuilder) {
    }

    @Override
    public final int getId() {
        return 0;
    }

    @Override
    public final boolean m(androidx.appcompat.view.menu.g item) {
        return false;
    }

    @Override
    public final boolean g(androidx.appcompat.view.menu.g item) {
        return false;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
        ListAdapter listAdapter = (ListAdapter) adapterView.getAdapter();
        androidx.appcompat.view.menu.e menuAdapter;
        // Header and footer rows wrap the menu adapter in a HeaderViewListAdapter, so the menu
        // adapter is unwrapped first. The item itself is still read from the outer adapter at the
        // clicked position.
        if (listAdapter instanceof HeaderViewListAdapter) {
            menuAdapter = (androidx.appcompat.view.menu.e) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            menuAdapter = (androidx.appcompat.view.menu.e) listAdapter;
        }
        menuAdapter.b.q((MenuItem) listAdapter.getItem(i), this, this instanceof androidx.appcompat.view.menu.b ? 4 : 0);
    }
}
