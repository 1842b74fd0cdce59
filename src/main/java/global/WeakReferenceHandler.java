/*
 * Holds its target only weakly, so queued messages do not keep it alive. Messages that arrive
 * after the target is collected are dropped; subclasses handle the others with the target passed
 * in.
 */
package global;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
    protected WeakReference<T> mReference;

    public WeakReferenceHandler(T reference) {
        mReference = new WeakReference<T>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        T reference = mReference.get();
        if(reference == null)
            return;
        handleMessage(reference, msg);
    }

    protected abstract void handleMessage(T reference, Message msg);
}
