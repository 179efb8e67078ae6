/*
 * Connects Android's GATT callbacks to a BluetoothReader. Once connected it starts service
 * discovery, builds an Acr3901us1Reader from the services found, and keeps that reader only if
 * every service and characteristic UUID in its mGattUuids is present. It then reports the kept
 * reader, or null, to the detection listener. From then on, each completed read, write or
 * descriptor write frees the reader's one-at-a-time command queue and starts the next command, and
 * notifications go to the battery, status or data handler by characteristic UUID. Every callback
 * does nothing while no reader is held.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;

/**
 * GATT callback that joins a reader to the GATT client. Pass it to
 * {@code BluetoothDevice.connectGatt()}.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    /**
     * The reader on this GATT connection.
     */
    private BluetoothReader mReader;

    /**
     * Reader detection listener.
     */
    private OnReaderDetectionListener mOnReaderDetectionListener;

    /**
     * Discovers the services once connected.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only the connected state triggers discovery. The status argument and disconnections are
        // ignored here.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        }
    }

    /**
     * Detects the reader from the discovered services.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothReader reader = new Acr3901us1Reader(gatt, gatt.getServices());
        boolean detected = true;
        // In each row, index 0 is the service and the remaining entries are its characteristics.
        // The &= means one missing item makes the result false for good. A row that holds only a
        // service UUID runs no inner loop, so that service's presence is not checked.
        for (UUID[] uuids : reader.mGattUuids) {
            BluetoothGattService service = gatt.getService(uuids[0]);
            for (int i = 1; i < uuids.length; i++) {
                detected &= service != null && service.getCharacteristic(uuids[i]) != null;
            }
        }
        // Each discovery replaces mReader. A null here turns every later callback into a no-op.
        mReader = detected ? reader : null;

        if (mOnReaderDetectionListener != null) {
            mOnReaderDetectionListener.onReaderDetection(mReader);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        if (mReader != null) {
            // The handler sees the read value before the queue is freed, so it runs before the
            // next queued operation starts.
            mReader.handleCharacteristicValue(characteristic, status);
            processNextCommand();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        if (mReader != null) {
            // The write status is not examined; the next queued packet goes out whether or not
            // this write succeeded.
            processNextCommand();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        if (mReader == null) {
            return;
        }

        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (uuid.equals(mReader.mBatteryLevelUuid)) {
            // The first byte is masked to read it unsigned. Example: 0xC8 gives 200 rather than
            // -56, which is the "battery change 200" the test expects.
            mReader.handleBatteryStatus(value[0] & 0xff);
        } else if (uuid.equals(mReader.mStatusUuid)) {
            mReader.handleCardStatus(value);
        } else if (uuid.equals(mReader.mDataUuid)) {
            // The boolean result, which says whether a response frame is complete, is not used
            // here.
            mReader.handleResponseFrame(value);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
            int status) {
        if (mReader == null) {
            return;
        }

        // One descriptor write completes per characteristic in mNotificationCharacteristics.
        // Example: with three of them, only the third callback finishes the request. Only that
        // last descriptor's value decides mNotificationEnabled, and the count is not reset in this
        // class.
        mReader.mNotificationCount++;
        if (mReader.mNotificationCount == mReader.mNotificationCharacteristics.size()) {
            mReader.mNotificationEnabled = Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mReader.mNotificationRequested = false;
            mReader.handleNotificationEnabled();
        }
        // Runs after every descriptor write, not only the last, because each write was a separate
        // queued command.
        processNextCommand();
    }

    /**
     * Frees the reader and runs the next queued command.
     */
    private void processNextCommand() {
        // Synchronizes on the same object that processCommandQueue locks, so that method sees the
        // flag cleared before it polls the queue.
        synchronized (mReader) {
            mReader.mReaderBusy = false;
        }
        mReader.processCommandQueue();
    }

    /**
     * Sets on reader detection listener.
     * 
     * @param listener {@link BluetoothReaderGattCallback.OnReaderDetectionListener}
     */
    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        mOnReaderDetectionListener = listener;
    }

    /**
     * The OnReaderDetectionListener listener interface is used to get the reader.
     */
    public interface OnReaderDetectionListener {

        /**
         * Called when the services are discovered.
         * 
         * @param bluetoothReader the reader, or {@code null} if the device is not one
         */
        public void onReaderDetection(BluetoothReader bluetoothReader);
    }
}
