package app.books;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * An {@link EditText} that hides the stock caret and draws its own:
 * a bar about 2dp wide, in the text colour, spanning the current line.
 */
public class FixedCursorEditText extends EditText {

    private final Paint bar = new Paint();

    public FixedCursorEditText(Context ctx) {
        super(ctx);
        setCursorVisible(false);   // we draw our own caret instead
        // The bar starts in the current text colour, and onDraw takes that colour again before
        // each bar, so a colour list, a text appearance or a state change is followed too.
        bar.setColor(getCurrentTextColor());
    }

    @Override public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The stock caret is hidden, so every selection move must force a redraw for the painted
        // bar to follow it.
        invalidate();   // caught by onDraw below
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // A redraw is needed here so the bar appears on gaining focus and disappears on losing it.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int pos = getSelectionStart();
        // The bar is drawn only for a collapsed selection in a focused field. The layout is null
        // until the first layout pass, and a range selection shows no bar.
        if (layout == null || !isFocused() || pos < 0 || pos != getSelectionEnd()) return;
        int line = layout.getLineForOffset(pos);
        float x = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();   // left edge of the gap where the next char would go
        float top = layout.getLineTop(line) + getTotalPaddingTop();   // padding plus the gravity's offset
        float bot = layout.getLineBottom(line) + getTotalPaddingTop();
        // For example, density 3 gives 6px, while density 0.75 would give 1.5px and is raised to
        // 2px.
        float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);   // ~2dp, fixed
        bar.setColor(getCurrentTextColor());
        canvas.drawRect(x, top, x + w, bot, bar);
    }
}
