/*
 * LoadListener that keeps the last result; postResult sets it on the main thread.
 */
package lifecycle;

import android.os.Handler;
import android.os.Looper;

import loader.LoadListener;

public class LoaderEntry implements LoadListener {
    public Object result;

    public void setResult(Object result) {
        this.result = result;
    }

    public void postResult(Object result) {
        // The assignment is deferred to the main looper, so result is not yet updated when this
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> setResult(result));
    }
}
