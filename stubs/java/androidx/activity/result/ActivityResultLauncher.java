/* Stand-in for androidx.activity's ActivityResultLauncher (served only as an Android archive). */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
