// Stands in for appcompat's tooltip handler (TooltipCompatHandler), used below API 26: a long
// click shows the text by the view at once, hovering shows it after the long-press delay.
package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class q3_2 implements View.OnLongClickListener, View.OnHoverListener {
    public static q3_2 p;
    public static q3_2 q;
    public final View c;
    private final CharSequence text;
    private final Runnable show = this::show;
    private PopupWindow popup;

    public q3_2(View view, CharSequence text) {
        c = view;
        this.text = text;
        view.setOnLongClickListener(this);
        view.setOnHoverListener(this);
    }

    public static void b(q3_2 handler) {
        if (p != null)
            p.c.removeCallbacks(p.show);
        p = handler;
        if (handler != null)
            handler.c.postDelayed(handler.show, ViewConfiguration.getLongPressTimeout());
    }

    private void show() {
        if (p == this)
            p = null;
        if (q != null)
            q.a();
        TextView label = new TextView(c.getContext());
        label.setText(text);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(c);
        q = this;
    }

    public void a() {
        if (popup != null)
            popup.dismiss();
        popup = null;
        if (q == this)
            q = null;
    }

    @Override
    public boolean onLongClick(View v) {
        if (p == this)
            b(null);
        show();
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (p == this)
                b(null);
            a();
        } else if (p != this && q != this) {
            b(this);
        }
        return false;
    }
}
