/* Stand-in for androidx.activity's ActivityResultCallback (served only as an Android archive). */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
