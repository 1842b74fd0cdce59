/*
 * Abstract TextWatcher that keeps the EditText it watches and leaves the before and during
 * callbacks empty, so a subclass implements only afterTextChanged.
 */
package gr.zaltador.library.ui;

import android.text.TextWatcher;
import android.widget.EditText;

public abstract class CustomFieldWatcher implements TextWatcher {

    protected EditText field;

    public CustomFieldWatcher(EditText field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
