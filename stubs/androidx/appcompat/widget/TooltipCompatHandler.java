// Stands in for appcompat's tooltip handler (TooltipCompatHandler), used below API 26: a long
// click shows the text by the view at once, hovering shows it after the long-press delay.
package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TooltipCompatHandler implements View.OnLongClickListener, View.OnHoverListener {
    public static TooltipCompatHandler pendingHandler;
    public static TooltipCompatHandler activeHandler;
    public final View anchor;
    private final CharSequence text;
    private final Runnable show = this::show;
    private PopupWindow popup;

    public TooltipCompatHandler(View view, CharSequence text) {
        anchor = view;
        this.text = text;
        view.setOnLongClickListener(this);
        view.setOnHoverListener(this);
    }

    public static void setPendingHandler(TooltipCompatHandler handler) {
        if (pendingHandler != null)
            pendingHandler.anchor.removeCallbacks(pendingHandler.show);
        pendingHandler = handler;
        if (handler != null)
            handler.anchor.postDelayed(handler.show, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * The popup stays until hide is called, on hover exit or when another handler shows;
     * appcompat's handler also posts a timed hide after showing, so its tooltips go away by
     * themselves.
     */
    private void show() {
        if (pendingHandler == this)
            pendingHandler = null;
        if (activeHandler != null)
            activeHandler.hide();
        TextView label = new TextView(anchor.getContext());
        label.setText(text);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        activeHandler = this;
    }

    public void hide() {
        if (popup != null)
            popup.dismiss();
        popup = null;
        if (activeHandler == this)
            activeHandler = null;
    }

    @Override
    public boolean onLongClick(View v) {
        if (pendingHandler == this)
            setPendingHandler(null);
        show();
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (pendingHandler == this)
                setPendingHandler(null);
            hide();
        } else if (pendingHandler != this && activeHandler != this) {
            setPendingHandler(this);
        }
        return false;
    }
}
