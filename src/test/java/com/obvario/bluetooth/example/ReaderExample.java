/*
 * Runs one complete reader session under Robolectric and prints every result. run() attaches a
 * ReaderDevice to a Bluetooth device and opens a GATT connection; once the callback reports an
 * Acr3901us1Reader, listen() registers listeners that each start the next job when their result
 * arrives. The chain is: enabling notifications asks for device information, battery and card
 * power-on; the ATR sends the first APDU; the escape response leads to card status, then
 * authentication; the third response APDU powers the card off. The apdusAnswered counter is the
 * only state the listeners share.
 */
package com.obvario.bluetooth.example;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.obvario.bluetooth.Acr3901us1Reader;
import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.stubs.ReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example app: connects to a reader, here the stand-in of stubs/, and runs each job of the
 * library, printing each result as it comes. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    private static final byte[] SELECT_FILE = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };
    private static final byte[] GET_CHALLENGE = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
    private static final byte[] ESCAPE_COMMAND = { (byte) 0xE0, 0x00, 0x00, 0x18, 0x00 };

    /**
     * Counts response APDUs across the whole session and chooses what follows each one: 1 sends
     * GET_CHALLENGE, 2 sends the escape command, and 3 or more power the card off.
     */
    private int apdusAnswered;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        // The ReaderDevice must be created before connectGatt below, because its constructor makes
        // it answer the device's next GATT connection. The key is cloned, so authenticate uses the
        // value read here even if the device's field changes later.
        byte[] masterKey = new ReaderDevice(device).masterKey.clone();

        BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
        callback.setOnReaderDetectionListener(bluetoothReader -> {
            // A null reader means the connected device was not recognised as a reader, so the
            // session stops here.
            if (bluetoothReader == null) {
                System.out.println("The device is not a reader.");
                return;
            }
            System.out.println("Reader detected.");
            Acr3901us1Reader reader = (Acr3901us1Reader) bluetoothReader;
            // Listeners are registered before notifications are enabled, so the completion that
            // starts the whole chain cannot arrive with no listener set.
            listen(reader, masterKey);
            reader.enableNotification(true);
        });
        device.connectGatt(context, false, callback);
    }

    private void listen(Acr3901us1Reader reader, byte[] masterKey) {
        reader.setOnEnableNotificationCompleteListener((r, result) -> {
            System.out.println("Notifications enabled: " + result);
            // Each of these requests is answered separately through the device-information
            // listener.
            for (int infoId : new int[] { 10788, 10789, 10790, 10793 }) {
                r.getDeviceInfo(infoId);
            }
            reader.getBatteryStatus();
            r.powerOnCard();
        });
        reader.setOnDeviceInfoAvailableListener((r, infoId, info, status) -> System.out
                .println("Device information " + infoId + ": " + info + " (" + status + ")"));
        reader.setOnBatteryStatusAvailableListener((r, level, status) -> System.out
                .println("Battery level: " + level + "% (" + status + ")"));
        // The APDU exchange starts whatever errorCode the ATR carries.
        reader.setOnAtrAvailableListener((r, atr, errorCode) -> {
            System.out.println("ATR: " + hex(atr) + " (" + errorCode + ")");
            r.transmitApdu(SELECT_FILE);
        });
        // Trace: SELECT_FILE gives count 1, which sends GET_CHALLENGE. That gives count 2, which
        // sends the escape command. After authentication GET_CHALLENGE is sent again, giving count
        // 3, which powers the card off.
        reader.setOnResponseApduAvailableListener((r, apdu, errorCode) -> {
            System.out.println("Response APDU: " + hex(apdu) + " (" + errorCode + ")");
            apdusAnswered++;
            if (apdusAnswered == 1) {
                r.transmitApdu(GET_CHALLENGE);
            } else if (apdusAnswered == 2) {
                r.transmitEscapeCommand(ESCAPE_COMMAND);
            } else {
                r.powerOffCard();
            }
        });
        reader.setOnEscapeResponseAvailableListener((r, response, errorCode) -> {
            System.out.println("Escape response: " + hex(response) + " (" + errorCode + ")");
            r.getCardStatus();
        });
        reader.setOnCardStatusAvailableListener((r, cardStatus, errorCode) -> {
            System.out.println("Card status: " + cardStatus + " (" + errorCode + ")");
            // Authentication uses the key cloned in run(); the completion listener then sends the
            // APDU that reaches count 3.
            r.authenticate(masterKey);
        });
        reader.setOnAuthenticationCompleteListener((r, errorCode) -> {
            System.out.println("Authentication: " + errorCode);
            r.transmitApdu(GET_CHALLENGE);
        });
        reader.setOnCardPowerOffCompleteListener((r, result) -> System.out
                .println("Card powered off: " + result));
        reader.setOnCardStatusChangeListener((r, cardStatus) -> System.out
                .println("Card status changed: " + cardStatus));
    }

    /**
     * Returns two uppercase hex digits per byte with no separators, so {0x3B, (byte) 0x8F} gives
     * "3B8F". Null gives "none" and an empty array gives "".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // The null check in the loop condition skips the loop for null input, so the return line
        // alone chooses "none".
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return bytes == null ? "none" : text.toString();
    }
}
