/*
 * An EditText that applies the typeface named by its typeface attribute, or regular when the
 * attribute is absent. Both shorter constructors pass editTextStyle, so the platform's default
 * edit text style still applies.
 */
package gr.zaltador.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import gr.zaltador.library.R;

/************************************************************
 *
 *       CUSTOM EDIT TEXT THAT SETS TYPEFACE FIELD
 *
 ************************************************************/

public class ZaltadorEditText extends EditText {

	public ZaltadorEditText(Context context) {
		this(context, null, android.R.attr.editTextStyle);
	}

	public ZaltadorEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ZaltadorEditText(Context context, AttributeSet attrs, int defStyleAttrs) {
		super(context, attrs, defStyleAttrs);

		// Reads the same typeface attribute as the text view and the button, from the shared
		// ZaltadorTextView styleable.
		TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ZaltadorTextView, defStyleAttrs, 0);

		String ttf = array.getString(R.styleable.ZaltadorTextView_typeface);

		// Recycled after the string is read and before the early return, so the array is released
		// on both paths.
		array.recycle();

		// In the layout editor the view keeps its default typeface and skips loading fonts from
		// assets.
		if (isInEditMode()) {
			return;
		}

		setTypeface(ZaltadorCustomTypefaceGetter.getTypeface(ttf, getContext()));

	}
	
}
