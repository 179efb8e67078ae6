/*
 * Stand-in for the reader device, for tests and the example: it is not the device. On
 * Robolectric's Bluetooth shadows it offers the reader's GATT services to a BluetoothDevice and
 * answers the frames that the app writes, as the library expects the device to.
 */
package com.obvario.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the reader device.
 */
public class ReaderDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** Card slot states; the ordinal is the status byte of a card status response. */
    public enum Slot {
        ABSENT, PRESENT, POWERED
    }

    /** Error code of a command that the card's state does not allow. */
    public static final int ERROR_CARD_STATE = 0xF4;

    /** Error code of a failed authentication. */
    public static final int ERROR_AUTHENTICATION = 0xF6;

    private static final UUID clientConfigurationUuid = UUID
            .fromString("00002902-0000-1000-8000-00805F9B34FB");

    public String model = "ACR3901U-S1";
    public byte[] serialNumber = "RR330-000123".getBytes(StandardCharsets.UTF_8);
    public String firmware = "1.00";
    public String manufacturer = "Reader stand-in";
    public byte[] atr = { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C,
            (byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
            0x6A };
    public byte[] masterKey = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    public Slot slot = Slot.PRESENT;
    public int batteryLevel = 80;

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameLength;
    private byte[] deviceRandom;
    private byte[] sessionKey;

    /**
     * Attaches the stand-in to a device: it answers the device's next GATT connection.
     */
    public ReaderDevice(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new DeviceSide());

        BluetoothGattService info = service("AE44180A");
        readable(info, "AE442A24", model.getBytes(StandardCharsets.UTF_8));
        readable(info, "AE442A25", serialNumber);
        readable(info, "AE442A26", firmware.getBytes(StandardCharsets.UTF_8));
        readable(info, "AE442A29", manufacturer.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService battery = service("AE44180F");
        batteryCharacteristic = notifying(battery, "AE442A19");
        batteryCharacteristic.setValue(new byte[] { (byte) batteryLevel });
        BluetoothGattService reader = service("AE448001");
        dataCharacteristic = notifying(reader, "AE448002");
        commandCharacteristic = characteristic(reader, "AE448003",
                BluetoothGattCharacteristic.PROPERTY_WRITE);
        statusCharacteristic = notifying(reader, "AE448004");

        for (BluetoothGattService service : new BluetoothGattService[] { info, battery, reader }) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Inserts the card. */
    public void insertCard() {
        slot = Slot.PRESENT;
        notify(statusCharacteristic, new byte[] { 0x50, 0x02 });
    }

    /** Removes the card. */
    public void removeCard() {
        slot = Slot.ABSENT;
        notify(statusCharacteristic, new byte[] { 0x50, 0x04 });
    }

    /** Changes the battery level. */
    public void setBatteryLevel(int level) {
        notify(batteryCharacteristic, new byte[] { (byte) level });
    }

    /** Sends one packet on the data characteristic, as the device's firmware would. */
    public void sendPacket(byte[] packet) {
        notify(dataCharacteristic, packet);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString(shortUuid + "-6E87-DF33-ADB8-51DFD29BE725");
    }

    private static BluetoothGattService service(String shortUuid) {
        return new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service,
            String shortUuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                uuid(shortUuid), properties, BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static void readable(BluetoothGattService service, String shortUuid, byte[] value) {
        characteristic(service, shortUuid, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(value);
    }

    private BluetoothGattCharacteristic notifying(BluetoothGattService service, String shortUuid) {
        BluetoothGattCharacteristic characteristic = characteristic(service, shortUuid,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic.addDescriptor(new BluetoothGattDescriptor(clientConfigurationUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /** Sets a new value, and notifies the app of it when the app has turned that on. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        byte[] configuration = characteristic.getDescriptor(clientConfigurationUuid).getValue();
        if (Arrays.equals(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            appCallback.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /** Puts a frame back together from the packets written to the command characteristic. */
    private void receive(byte[] packet) {
        if (frame.size() == 0) {
            if (packet.length < 3) {
                return;
            }
            frameLength = 3 + ((packet[1] & 0xff) | (packet[2] & 0xff) << 8);
        }
        if (packet.length != Math.min(20, frameLength - frame.size())) {
            frame.reset(); // A packet of the wrong length drops the frame.
            return;
        }
        frame.write(packet, 0, packet.length);
        if (frame.size() == frameLength) {
            byte[] command = frame.toByteArray();
            frame.reset();
            if (checksum(command, command.length - 1) == command[command.length - 1]) {
                answer(command);
            }
        }
    }

    private void answer(byte[] command) {
        byte[] data = Arrays.copyOfRange(command, 3, command.length - 1);
        try {
            if (command[0] == 0x70) {
                deviceRandom = new byte[16];
                new SecureRandom().nextBytes(deviceRandom);
                send(frame(0x20, aes(Cipher.ENCRYPT_MODE, masterKey, deviceRandom)));
            } else if (command[0] == 0x71) {
                byte[] randoms = aes(Cipher.ENCRYPT_MODE, masterKey, data);
                if (deviceRandom == null || !Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), deviceRandom)) {
                    send(error(0x21, ERROR_AUTHENTICATION));
                    return;
                }
                sessionKey = new byte[16];
                System.arraycopy(deviceRandom, 0, sessionKey, 0, 8);
                System.arraycopy(randoms, 0, sessionKey, 8, 8);
                send(frame(0x21, aes(Cipher.ENCRYPT_MODE, masterKey,
                        Arrays.copyOf(randoms, 16))));
            } else if (command[0] == 0x72 && sessionKey != null) {
                byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
                int length = Math.min(inner.length, 3 + ((inner[1] & 0xff) | (inner[2] & 0xff) << 8));
                byte[] response = respond(Arrays.copyOf(inner, length));
                if (response != null) {
                    byte[] padded = Arrays.copyOf(response, (response.length + 15) / 16 * 16);
                    send(frame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, padded)));
                }
            } else {
                send(respond(command));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Carries out a plain command frame and returns its response frame. */
    private byte[] respond(byte[] command) {
        byte[] data = Arrays.copyOfRange(command, 3, command.length - 1);
        switch (command[0]) {
        case 0x62:
            if (slot == Slot.ABSENT) {
                return error(0x12, ERROR_CARD_STATE);
            }
            // Powering the card always succeeds while a card is in the slot and gives back the
            // fixed atr field, unlike a real reader, which returns the answer to reset read from
            // the inserted card.
            slot = Slot.POWERED;
            return frame(0x12, atr);
        case 0x63:
            if (slot == Slot.ABSENT) {
                return error(0x13, ERROR_CARD_STATE);
            }
            slot = Slot.PRESENT;
            notify(statusCharacteristic, new byte[] { 0x50, 0x03 });
            return frame(0x13, new byte[0]);
        case 0x65:
            return frame(0x14, new byte[] { (byte) slot.ordinal() });
        case 0x6F:
            if (slot != Slot.POWERED) {
                return error(0x11, ERROR_CARD_STATE);
            }
            // The answer to a card command here is the command's own bytes followed by the status
            // word 90 00, unlike a real card, which carries out the APDU and answers with data and
            // a status word of its own.
            byte[] response = Arrays.copyOf(data, data.length + 2);
            response[data.length] = (byte) 0x90;
            return frame(0x11, response);
        case 0x6B:
            return frame(0x15, data);
        default:
            return null;
        }
    }

    /** Sends a frame on the data characteristic in packets of at most 20 bytes. */
    private void send(byte[] response) {
        for (int offset = 0; response != null && offset < response.length; offset += 20) {
            sendPacket(Arrays.copyOfRange(response, offset,
                    Math.min(response.length, offset + 20)));
        }
    }

    private static byte[] error(int responseCommand, int errorCode) {
        return frame(responseCommand | 0x80, new byte[] { (byte) errorCode });
    }

    private static byte[] frame(int command, byte[] data) {
        byte[] result = new byte[data.length + 4];
        result[0] = (byte) command;
        result[1] = (byte) (data.length + 1);
        result[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, result, 3, data.length);
        result[result.length - 1] = checksum(result, result.length - 1);
        return result;
    }

    private static byte checksum(byte[] data, int length) {
        byte result = 0;
        for (int i = 0; i < length; i++) {
            result ^= data[i];
        }
        return result;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** The device's side of the GATT: it takes the written packets and hands the rest on. */
    private class DeviceSide extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                int status) {
            if (c == commandCharacteristic) {
                receive(c.getValue());
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }
    }
}
