/*
 * A TextView that applies the typeface named by its typeface attribute, or regular when the
 * attribute is absent, and skips this in layout preview. The shorter constructors pass
 * defStyleAttr 0, so no theme default style attribute is used.
 */
package gr.zaltador.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import gr.zaltador.library.R;

public class ZaltadorTextView extends TextView {

	public ZaltadorTextView(Context context) {
		this(context, null);
	}

	public ZaltadorTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZaltadorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ZaltadorTextView, defStyleAttr, 0);

		String ttf = array.getString(R.styleable.ZaltadorTextView_typeface);

		array.recycle();

		if (isInEditMode()) {
			return;
		}

		setTypeface(ZaltadorCustomTypefaceGetter.getTypeface(ttf, getContext()));

	}
	
}
