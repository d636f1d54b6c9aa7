/*
 * AsyncTask whose background step waits five seconds and then cancels discovery on the default
 * Bluetooth adapter if it is still running. The other callbacks are empty, and the stored resolver
 * is not read here.
 */
package brarerex;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import com.zennenix.sdk.bluetooth.BluetoothCrashResolver;

public final class CancelDiscoveryTask extends AsyncTask<Void, Void, Void> {

    final BluetoothCrashResolver resolver;

    public CancelDiscoveryTask(final BluetoothCrashResolver resolver) {
        this.resolver = resolver;
    }

    public static Void cancelDiscoveryAfterDelay() {

        try {
            // If the thread is interrupted, the sleep throws, the adapter check is skipped, and
            // null is still returned.
            Thread.sleep(5000);
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (final InterruptedException e) {
        }

        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Void result) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return cancelDiscoveryAfterDelay();
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }
}
