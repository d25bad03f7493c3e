/*
 * Stand-in for androidx.appcompat's AppCompatActivity. androidx is served only as Android archives,
 * which Maven puts on no class path and whose resources need the Android Gradle toolchain. It is a
 * plain Activity that keeps the activity-result registry the app uses.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {

    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    /** May run from a field initializer: nothing here needs the activity to be created. */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Registration<I, O> registration = new Registration<>(registrations.size(), contract, callback);
        registrations.add(registration);
        return registration;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = requestCode - Registration.FIRST_REQUEST_CODE;
        if (index >= 0 && index < registrations.size()) {
            registrations.get(index).deliver(resultCode, data);
        }
    }

    private class Registration<I, O> extends ActivityResultLauncher<I> {
        static final int FIRST_REQUEST_CODE = 0x4100;

        private final int requestCode;
        private final ActivityResultContract<I, O> contract;
        private final ActivityResultCallback<O> callback;

        Registration(int index, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = FIRST_REQUEST_CODE + index;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
