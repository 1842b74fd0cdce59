package gr.zaltador.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import gr.zaltador.library.R;

/************************************************************
 *
 *       CUSTOM BUTTON THAT SETS TYPEFACE FIELD
 *
 ************************************************************/

public class ZaltadorButton extends Button {

	public ZaltadorButton(Context context) {
		this(context, null);
	}

	public ZaltadorButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	/**
	 * Reads the typeface attribute from the ZaltadorTextView styleable, which is shared with the text
	 * and edit text views.
	 */
	public ZaltadorButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ZaltadorTextView, defStyleAttr, 0);

		String ttf = array.getString(R.styleable.ZaltadorTextView_typeface);

		// Recycled before the edit-mode return, so the TypedArray is released on both paths.
		array.recycle();

		// In the layout editor the default typeface is kept and no font asset is loaded.
		if (isInEditMode()) {
			return;
		}

		setTypeface(ZaltadorCustomTypefaceGetter.getTypeface(ttf, getContext()));

	}
	
}
