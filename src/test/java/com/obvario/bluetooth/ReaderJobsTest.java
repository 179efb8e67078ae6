/*
 * Exercises the public reader API end to end under Robolectric. Each test connects through
 * BluetoothReaderGattCallback to a ReaderDevice attached to a shadow device, records each listener
 * call as a space-joined line in events, and compares the list in order with assertEvents. The
 * expected lists assume that GATT callbacks complete inside each call, so a command's listener has
 * fired by the time the call returns.
 */
package com.obvario.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.obvario.bluetooth.stubs.ReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The jobs of the library, from the app's side, with the stand-in reader device of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * Used as both an APDU and an escape command. The expected results show the escape response
     * equal to these bytes and the APDU response equal to them followed by 9000.
     */
    private static final byte[] APDU = { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };

    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private ReaderDevice readerDevice;

    @Before
    public void setUp() {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        readerDevice = new ReaderDevice(device);
    }

    /**
     * detected[0] is read straight after connectGatt. It is set only because detection runs before
     * connectGatt returns, and it stays null when the device is not recognized.
     */
    private BluetoothReader connectGatt(BluetoothDevice bluetoothDevice) {
        BluetoothReader[] detected = new BluetoothReader[1];
        BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
        callback.setOnReaderDetectionListener(reader -> {
            detected[0] = reader;
            add("detected", reader instanceof Acr3901us1Reader);
        });
        bluetoothDevice.connectGatt(context, false, callback);
        return detected[0];
    }

    /**
     * Events are cleared after connecting so the "detected true" line does not appear in every
     * test's expected list.
     */
    private Acr3901us1Reader connect() {
        Acr3901us1Reader reader = (Acr3901us1Reader) connectGatt(device);
        events.clear();
        reader.setOnEnableNotificationCompleteListener((r, result) -> add("notification", result));
        reader.setOnDeviceInfoAvailableListener((r, id, info, status) -> add("info", id, info, status));
        reader.setOnBatteryStatusAvailableListener((r, level, status) -> add("battery", level, status));
        reader.setOnBatteryStatusChangeListener((r, level) -> add("battery change", level));
        reader.setOnCardStatusChangeListener((r, status) -> add("card change", status));
        reader.setOnCardStatusAvailableListener((r, status, error) -> add("card", status, error));
        reader.setOnAtrAvailableListener((r, atr, error) -> add("atr", hex(atr), error));
        reader.setOnCardPowerOffCompleteListener((r, result) -> add("power off", result));
        reader.setOnResponseApduAvailableListener((r, apdu, error) -> add("apdu", hex(apdu), error));
        reader.setOnEscapeResponseAvailableListener((r, response, error) -> add("escape", hex(response), error));
        reader.setOnAuthenticationCompleteListener((r, error) -> add("auth", error));
        return reader;
    }

    /**
     * Notifications are switched on first because getCardStatus returns false without them. The
     * "notification 0" event is then dropped.
     */
    private Acr3901us1Reader connectWithNotifications() {
        Acr3901us1Reader reader = connect();
        assertTrue(reader.enableNotification(true));
        events.clear();
        return reader;
    }

    /**
     * Example: add("card", 1, 0) records "card 1 0".
     */
    private void add(Object... event) {
        StringBuilder text = new StringBuilder();
        for (Object part : event) {
            text.append(text.length() > 0 ? " " : "").append(part);
        }
        events.add(text.toString());
    }

    /**
     * Null stays null, so an error reply prints as "apdu null …". An empty array gives an empty
     * string.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return bytes == null ? null : text.toString();
    }

    /**
     * Clearing after each check means the next assertEvents covers only events recorded since this
     * one.
     */
    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void connectDetectsTheReaderAndNoOtherDevice() {
        connectGatt(device);
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // This device offers only the single service added here, so the UUID check in
        // onServicesDiscovered fails and the listener receives null, giving "detected false".
        shadowOf(other).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), 0));
            shadowOf(gatt).notifyConnection(other.getAddress());
        });
        connectGatt(other);
        assertEvents("detected true", "detected false");
    }

    @Test
    public void notificationsTurnOnAndOff() {
        Acr3901us1Reader reader = connect();
        // The first call returns false before notifications are on. Once they are off again, the
        // battery level 40 produces no event, so only 55 is reported.
        assertFalse(reader.getCardStatus());
        assertTrue(reader.enableNotification(true));
        readerDevice.setBatteryLevel(55);
        assertTrue(reader.enableNotification(false));
        readerDevice.setBatteryLevel(40);
        assertFalse(reader.getCardStatus());
        assertEvents("notification 0", "battery change 55", "notification 0");
    }

    @Test
    public void deviceInformation() {
        // A serial number of ten 0xFF bytes is expected to come back as "No SN assigned".
        readerDevice.serialNumber = new byte[10];
        Arrays.fill(readerDevice.serialNumber, (byte) 0xFF);
        Acr3901us1Reader reader = connectWithNotifications();
        for (int infoId : new int[] { 10788, 10789, 10790, 10793 }) {
            assertTrue(reader.getDeviceInfo(infoId));
        }
        // 10787 is not one of the accepted information IDs, so the call returns false and no event
        // follows.
        assertFalse(reader.getDeviceInfo(10787));
        assertEvents("info 10788 ACR3901U-S1 0", "info 10789 No SN assigned 0",
                "info 10790 1.00 0", "info 10793 Reader stand-in 0");
    }

    @Test
    public void batteryStatusAndChange() {
        Acr3901us1Reader reader = connectWithNotifications();
        assertTrue(reader.getBatteryStatus());
        // 200 is above the signed-byte range, so this checks the unsigned read in
        // onCharacteristicChanged.
        readerDevice.setBatteryLevel(200);
        assertEvents("battery 80 0", "battery change 200");
    }

    @Test
    public void cardStatusChanges() {
        Acr3901us1Reader reader = connectWithNotifications();
        readerDevice.removeCard();
        // With the card removed, the APDU is refused up front and nothing is recorded.
        assertFalse(reader.transmitApdu(APDU));
        readerDevice.insertCard();
        assertEvents("card change 255", "card change 1");
    }

    @Test
    public void cardStatusPowerOnAndPowerOff() {
        Acr3901us1Reader reader = connectWithNotifications();
        reader.getCardStatus();
        reader.powerOnCard();
        reader.powerOffCard();
        // Powering off is expected to report the card-status change (2) before the power-off
        // result.
        assertEvents("card 1 0", "atr " + hex(readerDevice.atr) + " 0", "card change 2",
                "power off 0");
    }

    @Test
    public void apduInPacketsAndErrorFrame() {
        Acr3901us1Reader reader = connectWithNotifications();
        reader.powerOnCard();
        events.clear();
        // These 30 bytes alone exceed maxPacketLength (20), so sendFrame must send the command in
        // more than one packet and the reply must be joined back together.
        byte[] apdu = new byte[30];
        Arrays.fill(apdu, (byte) 0x5A);
        reader.transmitApdu(apdu);
        reader.powerOffCard();
        // After power-off, the APDU still starts but is answered with a null response and
        // ERROR_CARD_STATE.
        reader.transmitApdu(APDU);
        assertEvents("apdu " + hex(apdu) + "9000 0", "card change 2", "power off 0",
                "apdu null " + ReaderDevice.ERROR_CARD_STATE);
    }

    @Test
    public void escapeCommand() {
        connectWithNotifications().transmitEscapeCommand(APDU);
        assertEvents("escape " + hex(APDU) + " 0");
    }

    @Test
    public void authenticationEncryptsTheCommands() {
        Acr3901us1Reader reader = connectWithNotifications();
        // The first key is wrong and is reported as 8. The second, the device's own masterKey,
        // gives 0, and only after that are commands expected to go out encrypted.
        assertTrue(reader.authenticate(new byte[16]));
        assertTrue(reader.authenticate(readerDevice.masterKey));
        reader.getCardStatus();
        byte[] written = shadowOf(shadowOf(device).getBluetoothGatts().get(0))
                .getLatestWrittenBytes();
        // Checks the first byte of the last packet written for getCardStatus after authentication.
        // The event list alone could not show how the command was sent.
        assertEquals(0x72, written[0]);
        reader.powerOnCard();
        reader.transmitApdu(APDU);
        reader.transmitEscapeCommand(APDU);
        reader.powerOffCard();
        assertEvents("auth 8", "auth 0", "card 1 0", "atr " + hex(readerDevice.atr) + " 0",
                "apdu " + hex(APDU) + "9000 0", "escape " + hex(APDU) + " 0", "card change 2",
                "power off 0");
    }

    @Test
    public void bondingReadsTheManufacturerName() {
        // Bonding is expected to read the manufacturer name (ID 10793) even without notifications
        // being enabled.
        connect().startBonding();
        assertEvents("info 10793 Reader stand-in 0");
    }

    @Test
    public void brokenPacketsAndFramesAreLeftUnanswered() {
        connectWithNotifications();
        // The XOR of the first four bytes is 0x17, while this packet ends in 0x00. The packet sent
        // later ends in 0x17, and only it yields the "card 1 0" event.
        readerDevice.sendPacket(new byte[] { 0x14, 0x02, 0x00, 0x01, 0x00 }); // bad checksum
        byte[] packet = new byte[20];
        packet[0] = 0x15;
        packet[1] = 22;
        // This 20-byte packet starts with 0x15 and 22, with zeros after; it must produce no event.
        readerDevice.sendPacket(packet);
        readerDevice.sendPacket(new byte[] { 0, 0, 0, 0x03 }); // one byte short
        readerDevice.sendPacket(new byte[] { 0x14, 0x02, 0x00, 0x01, 0x17 });
        assertEvents("card 1 0");
    }

    @Test
    public void argumentsAreChecked() {
        Acr3901us1Reader reader = connectWithNotifications();
        // Null or empty input, and a 15-byte key, are expected to throw IllegalArgumentException
        // rather than return false.
        assertThrows(IllegalArgumentException.class, () -> reader.transmitApdu(null));
        assertThrows(IllegalArgumentException.class, () -> reader.transmitApdu(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> reader.transmitEscapeCommand(null));
        assertThrows(IllegalArgumentException.class, () -> reader.transmitEscapeCommand(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> reader.authenticate(null));
        assertThrows(IllegalArgumentException.class, () -> reader.authenticate(new byte[15]));
    }
}
