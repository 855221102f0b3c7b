/*
 * Builds a popup with a horizontally scrolling row of icons. Each addActionItem appends an icon
 * and fixes its position as the number of items added before it. A tap calls the listener, if one
 * is set, with that position and the item's action id, then dismisses the popup. The listener is
 * read at tap time, so it may be set before or after items are added.
 */
package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup row of ActionItem icons shown at an anchor view; a tap reports the item and closes it.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction quickAction, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout track;
	private final PopupWindow window;
	private OnActionItemClickListener listener;
	private int count = 0;

	public QuickAction(Context context) {
		this.context = context;
		track = new LinearLayout(context);
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.addView(track);
		// The popup wraps its content, and the last argument makes it focusable so it takes input
		// while shown.
		window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// Positions start at 0, so the third item added gets pos 2.
		final int pos = count++;
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(action.getIcon());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				window.dismiss();
			}
		});
		track.addView(icon);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
