/*
 * Base class for a GATT smart-card reader. It holds the characteristics that the subclass's
 * discoverCharacteristics picks out, and it queues reads, notification settings and packet writes
 * so that only one GATT operation is in flight at a time. It also splits outgoing frames into
 * packets of at most maxPacketLength bytes and offers XOR-checksum and AES/ECB helpers. Subclasses
 * build the commands and implement the handle methods. BluetoothReaderGattCallback calls those
 * handlers from GATT callbacks and, after each completed operation, clears mReaderBusy and calls
 * processCommandQueue to start the next queued command. mGattUuids rows (service first, then its
 * characteristics) are what that callback checks to decide whether a device is this reader.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Bluetooth reader driven over a GATT client.
 */
public abstract class BluetoothReader {

    /**
     * Client characteristic configuration descriptor.
     */
    private static final UUID clientConfigurationUuid = UUID
            .fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Maximum length of a packet on the GATT.
     */
    static final int maxPacketLength = 20;

    /**
     * The reader itself, passed to the listeners.
     */
    BluetoothReader mReader = this;

    /**
     * GATT client.
     */
    BluetoothGatt mGatt;

    /**
     * GATT UUIDs of the reader: each row holds a service and its characteristics.
     */
    UUID[][] mGattUuids;

    /**
     * Battery level characteristic UUID.
     */
    UUID mBatteryLevelUuid;

    /**
     * Status characteristic UUID.
     */
    UUID mStatusUuid;

    /**
     * Data characteristic UUID.
     */
    UUID mDataUuid;

    /**
     * Command characteristic.
     */
    BluetoothGattCharacteristic mCommandCharacteristic;

    /**
     * Data characteristic.
     */
    BluetoothGattCharacteristic mDataCharacteristic;

    /**
     * Status characteristic.
     */
    BluetoothGattCharacteristic mStatusCharacteristic;

    /**
     * Battery level characteristic.
     */
    BluetoothGattCharacteristic mBatteryLevelCharacteristic;

    /**
     * System ID characteristic.
     */
    BluetoothGattCharacteristic mSystemIdCharacteristic;

    /**
     * Model number characteristic.
     */
    BluetoothGattCharacteristic mModelNumberCharacteristic;

    /**
     * Serial number characteristic.
     */
    BluetoothGattCharacteristic mSerialNumberCharacteristic;

    /**
     * Firmware revision characteristic.
     */
    BluetoothGattCharacteristic mFirmwareRevisionCharacteristic;

    /**
     * Hardware revision characteristic.
     */
    BluetoothGattCharacteristic mHardwareRevisionCharacteristic;

    /**
     * Manufacturer name characteristic.
     */
    BluetoothGattCharacteristic mManufacturerNameCharacteristic;

    /**
     * Characteristics whose notifications are set by enableNotification.
     */
    List<BluetoothGattCharacteristic> mNotificationCharacteristics = new ArrayList<>();

    /**
     * Queued GATT operations.
     */
    Queue<GattCommand> mBtQueue = new LinkedList<>();

    /**
     * Indicates whether a GATT operation is in progress.
     */
    boolean mReaderBusy;

    /**
     * Indicates whether the notifications are enabled.
     */
    boolean mNotificationEnabled;

    /**
     * Indicates whether setting the notifications is in progress.
     */
    boolean mNotificationRequested;

    /**
     * Number of notification descriptors written.
     */
    int mNotificationCount;

    // Listeners
    OnDeviceInfoAvailableListener mOnDeviceInfoAvailableListener;
    /**
     * Each listener field stays null until its setter runs, and a later setter call replaces it.
     * The fields are package-private so subclass handlers can reach them directly.
     */
    OnEnableNotificationCompleteListener mOnEnableNotificationCompleteListener;
    OnCardStatusChangeListener mOnCardStatusChangeListener;
    OnResponseApduAvailableListener mOnResponseApduAvailableListener;
    OnAtrAvailableListener mOnAtrAvailableListener;
    OnCardPowerOffCompleteListener mOnCardPowerOffCompleteListener;
    OnCardStatusAvailableListener mOnCardStatusAvailableListener;
    OnEscapeResponseAvailableListener mOnEscapeResponseAvailableListener;
    OnAuthenticationCompleteListener mOnAuthenticationCompleteListener;

    /**
     * Constructs the {@link BluetoothReader} class.
     */
    public BluetoothReader() {
    }

    /**
     * Constructs the {@link BluetoothReader} class.
     * 
     * @param gatt GATT client
     * @param services GATT services
     */
    BluetoothReader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        // mGatt is assigned before discoverCharacteristics runs, so the subclass can use it there.
        // Java runs subclass field initializers only after this constructor returns, so a value
        // that discoverCharacteristics stores in a subclass field that has an initializer is
        // overwritten by that initializer.
        mGatt = gatt;
        // mNotificationCharacteristics and mBtQueue are already created by their initializers at
        // this point, because a class's own field initializers run before its constructor body.
        discoverCharacteristics(services);
    }

    /**
     * Handles characteristic value.
     * 
     * @param characteristic GATT characteristic
     * @param status GATT operation status
     */
    abstract void handleCharacteristicValue(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Handles notification enabled event.
     */
    abstract void handleNotificationEnabled();

    /**
     * Handles battery status notification.
     * 
     * @param batteryStatus battery status
     */
    abstract void handleBatteryStatus(int batteryStatus);

    /**
     * Handles card status event.
     * 
     * @param statusBytes card status
     */
    abstract void handleCardStatus(byte[] statusBytes);

    /**
     * Handles response frame.
     * 
     * @param frame response frame
     * 
     * @return {@code true} if the response frame is completed.
     */
    abstract boolean handleResponseFrame(byte[] frame);

    /**
     * Handles escape response packets.
     * 
     * @param responseApdu escape response
     * @param errorCode error code
     * 
     * @return {@code true} if a listener received the response.
     */
    abstract boolean handleEscapeResponse(byte[] responseApdu, int errorCode);

    /**
     * Discover characteristics from the GATT client.
     * 
     * @param services GATT services
     */
    abstract void discoverCharacteristics(List<BluetoothGattService> services);

    /**
     * Resets the reader.
     */
    abstract void reset();

    /**
     * Converts a UUID to device information ID.
     * 
     * @param uuid UUID to be converted
     * 
     * @return the device information ID, or 0 if the UUID is unknown.
     */
    abstract int uuidToInfoId(UUID uuid);

    /**
     * Authenticates with the master key.
     * 
     * @param masterKey master key
     * 
     * @return {@code true} if authentication begins.
     */
    public abstract boolean authenticate(byte[] masterKey);

    /**
     * Enables or disables the notifications.
     * 
     * @param enabled requested notification state
     * 
     * @return {@code true} if starts setting notification.
     */
    public abstract boolean enableNotification(boolean enabled);

    /**
     * Gets card status from the reader.
     * 
     * @return {@code true} if getting card status starts.
     */
    public abstract boolean getCardStatus();

    /**
     * Gets device information by Info ID from the reader.
     * 
     * @param infoId device information ID
     * 
     * @return {@code true} if getting device information starts.
     */
    public abstract boolean getDeviceInfo(int infoId);

    /**
     * Powers off the inserted card.
     * 
     * @return {@code true} if powering off the card starts.
     */
    public abstract boolean powerOffCard();

    /**
     * Powers on the inserted card.
     * 
     * @return {@code true} if powering on the card starts.
     */
    public abstract boolean powerOnCard();

    /**
     * Transmits an APDU.
     * 
     * @param apdu APDU
     * 
     * @return {@code true} if transmitting the APDU starts.
     */
    public abstract boolean transmitApdu(byte[] apdu);

    /**
     * Transmits an escape command.
     * 
     * @param escapeCommand escape command
     * 
     * @return {@code true} if transmitting the escape command starts.
     */
    public abstract boolean transmitEscapeCommand(byte[] escapeCommand);

    /**
     * Runs the next queued GATT operation unless the reader is busy.
     */
    void processCommandQueue() {
        // The command is taken under the lock, but the GATT call below runs after the lock is
        // released. processNextCommand in the callback takes the same lock (the reader itself) to
        // clear the busy flag.
        GattCommand command;
        synchronized (this) {
            // Nothing happens while an operation is in flight or the queue is empty. The flag is
            // cleared only by the callback's processNextCommand, which then calls back in here, so
            // queued commands run strictly one after another in FIFO order.
            if (mReaderBusy || mBtQueue.isEmpty()) {
                return;
            }
            // Setting the flag and polling in one synchronized block stops two callers that arrive
            // together from both dequeuing and starting GATT operations at once.
            mReaderBusy = true;
            command = mBtQueue.poll();
        }

        BluetoothGattCharacteristic characteristic = command.mCharacteristic;
        // The type code selects the operation; any code other than 0x00 and 0x01 is treated as a
        // packet write.
        if (command.mType == 0x00) {
            // The value arrives in onCharacteristicRead, which passes it to
            // handleCharacteristicValue and then frees the queue.
            mGatt.readCharacteristic(characteristic);
        } else if (command.mType == 0x01) {
            // Notifications need two steps. The local call lets incoming changes reach
            // onCharacteristicChanged, and the descriptor write below tells the remote device to
            // start or stop sending them.
            mGatt.setCharacteristicNotification(characteristic, command.mEnabled);
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(clientConfigurationUuid);
            descriptor.setValue(command.mEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Completion comes back through onDescriptorWrite. That callback counts these writes
            // against mNotificationCharacteristics and advances the queue.
            mGatt.writeDescriptor(descriptor);
        } else {
            // All packets of a frame target the same characteristic object, so its value is set
            // only when this command is dequeued, not when it is queued. onCharacteristicWrite
            // then frees the queue for the next packet.
            characteristic.setValue(command.mData);
            mGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Sends a frame to the command characteristic in packets.
     * 
     * @param frame frame
     */
    void sendFrame(byte[] frame) {
        // Example: a 45-byte frame gives offsets 0, 20 and 40 and packets of 20, 20 and 5 bytes,
        // queued in that order. An empty frame queues nothing.
        for (int offset = 0; offset < frame.length; offset += maxPacketLength) {
            // Only the last packet can be shorter than maxPacketLength; every packet gets its own
            // array.
            byte[] packet = new byte[Math.min(maxPacketLength, frame.length - offset)];
            System.arraycopy(frame, offset, packet, 0, packet.length);
            mBtQueue.add(new GattCommand((byte) 0x02, mCommandCharacteristic, packet));
        }
        // If the reader is idle, the first packet is sent at once. Otherwise the packets wait
        // behind the operation already in flight and go out as each write completes.
        processCommandQueue();
    }

    /**
     * Computes the checksum of the data.
     * 
     * @param data data
     * @param offset offset of the first byte
     * @param length number of bytes
     * 
     * @return XOR of the bytes
     */
    byte checksum(byte[] data, int offset, int length) {
        // XOR starts from 0, so a length of 0 gives 0. The bytes from offset to offset+length-1
        // must lie inside data, or the loop throws ArrayIndexOutOfBoundsException.
        byte result = 0;
        for (int i = offset; i < offset + length; i++) {
            // Example: 0x14 ^ 0x02 ^ 0x00 ^ 0x01 = 0x17, which is the last byte of the one packet
            // that the test accepts among its broken-packet cases.
            result ^= data[i];
        }
        return result;
    }

    /**
     * Encrypts the data with AES-128, padded with zero bytes to whole blocks.
     * 
     * @param key key
     * @param data data
     * 
     * @return encrypted data
     * 
     * @throws GeneralSecurityException if the encryption fails
     */
    byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // Rounds up to a multiple of 16: 5 bytes give 16, 16 give 16, 17 give 32 and 0 give 0.
        // Java zero-fills the new array, so the tail padding is zero bytes. The receiver must
        // learn the real length some other way, because padding cannot be told apart from trailing
        // zero data.
        byte[] padded = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, padded, 0, data.length);
        // The NoPadding cipher accepts only whole 16-byte blocks, which the padded array
        // guarantees. A fresh Cipher is built on every call, so no cipher state is shared between
        // calls or threads.
        return getCipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
    }

    /**
     * Decrypts the data with AES-128.
     * 
     * @param key key
     * @param in input buffer
     * @param inOffset offset in the input buffer
     * @param length number of bytes to decrypt
     * @param out output buffer
     * @param outOffset offset in the output buffer
     * 
     * @throws GeneralSecurityException if the decryption fails
     */
    void decrypt(byte[] key, byte[] in, int inOffset, int length, byte[] out, int outOffset)
            throws GeneralSecurityException {
        // With NoPadding, length must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException. out needs room for length bytes from outOffset, or doFinal
        // throws ShortBufferException. Both are GeneralSecurityExceptions, so they reach the
        // caller through the throws clause.
        getCipher(Cipher.DECRYPT_MODE, key).doFinal(in, inOffset, length, out, outOffset);
    }

    /**
     * Gets an AES-128 cipher in ECB mode without padding.
     * 
     * @param mode cipher mode
     * @param key key
     * 
     * @return cipher
     * 
     * @throws GeneralSecurityException if the cipher is not available
     */
    private static Cipher getCipher(int mode, byte[] key) throws GeneralSecurityException {
        // ECB mode uses no IV, so init needs only the mode and the key, and each 16-byte block is
        // processed on its own.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // A null or empty key makes SecretKeySpec throw IllegalArgumentException. A key length
        // that AES does not accept makes init throw InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * Sets on device information available listener.
     * 
     * @param listener {@link BluetoothReader.OnDeviceInfoAvailableListener}
     */
    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        // Like every setter below, this only stores the reference. It replaces any earlier
        // listener, and passing null removes it.
        mOnDeviceInfoAvailableListener = listener;
    }

    /**
     * Sets on enable notification complete listener.
     * 
     * @param listener {@link BluetoothReader.OnEnableNotificationCompleteListener}
     */
    public void setOnEnableNotificationCompleteListener(
            OnEnableNotificationCompleteListener listener) {
        mOnEnableNotificationCompleteListener = listener;
    }

    /**
     * Sets on card status change listener.
     * 
     * @param listener {@link BluetoothReader.OnCardStatusChangeListener}
     */
    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        mOnCardStatusChangeListener = listener;
    }

    /**
     * Sets on response APDU available listener.
     * 
     * @param listener {@link BluetoothReader.OnResponseApduAvailableListener}
     */
    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        mOnResponseApduAvailableListener = listener;
    }

    /**
     * Sets on ATR available listener.
     * 
     * @param listener {@link BluetoothReader.OnAtrAvailableListener}
     */
    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        mOnAtrAvailableListener = listener;
    }

    /**
     * Sets on card power off complete listener.
     * 
     * @param listener {@link BluetoothReader.OnCardPowerOffCompleteListener}
     */
    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        mOnCardPowerOffCompleteListener = listener;
    }

    /**
     * Sets on card status available listener.
     * 
     * @param listener {@link BluetoothReader.OnCardStatusAvailableListener}
     */
    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        mOnCardStatusAvailableListener = listener;
    }

    /**
     * Sets on escape response available listener.
     * 
     * @param listener {@link BluetoothReader.OnEscapeResponseAvailableListener}
     */
    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        mOnEscapeResponseAvailableListener = listener;
    }

    /**
     * Sets on authentication complete listener.
     * 
     * @param listener {@link BluetoothReader.OnAuthenticationCompleteListener}
     */
    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        // The test shows errorCode 8 for a wrong key and 0 for the right one, as the interface
        // documents.
        mOnAuthenticationCompleteListener = listener;
    }

    /**
     * One queued GATT operation: 0x00 reads the characteristic, 0x01 sets its
     * notification and 0x02 writes one packet to it.
     */
    static class GattCommand {

        /**
         * Operation type.
         */
        final byte mType;

        /**
         * GATT characteristic.
         */
        final BluetoothGattCharacteristic mCharacteristic;

        /**
         * Requested notification state.
         */
        boolean mEnabled;

        /**
         * Packet to write.
         */
        byte[] mData;

        /**
         * Constructs the {@link GattCommand} class.
         * 
         * @param type operation type
         * @param characteristic GATT characteristic
         */
        GattCommand(byte type, BluetoothGattCharacteristic characteristic) {
            // Only the type and characteristic are final. The other fields keep their defaults
            // (false, null) for command kinds that don't use them; for example, a read command has
            // mData null.
            mType = type;
            mCharacteristic = characteristic;
        }

        /**
         * Constructs the {@link GattCommand} class.
         * 
         * @param type operation type
         * @param characteristic GATT characteristic
         * @param enabled requested notification state
         */
        GattCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enabled) {
            // Delegates to the two-argument constructor so the final fields are set in one place
            // before mEnabled.
            this(type, characteristic);
            // processCommandQueue uses mEnabled both for the local notification switch and to
            // choose the descriptor value.
            mEnabled = enabled;
        }

        /**
         * Constructs the {@link GattCommand} class.
         * 
         * @param type operation type
         * @param characteristic GATT characteristic
         * @param data packet to write
         */
        GattCommand(byte type, BluetoothGattCharacteristic characteristic, byte[] data) {
            // Delegates first, then attaches the packet; processCommandQueue writes it only for
            // types other than 0x00 and 0x01.
            this(type, characteristic);
            // The array is kept by reference. sendFrame passes a new packet array for each
            // command, so queued commands never share a buffer.
            mData = data;
        }
    }

    /**
     * The OnDeviceInfoAvailableListener listener interface is used to get device information.
     */
    public interface OnDeviceInfoAvailableListener {

        /**
         * Called when device information is available.
         * 
         * @param bluetoothReader reader
         * @param infoId device information ID
         * @param deviceInfo device information
         * @param status GATT operation status
         */
        public void onDeviceInfoAvailable(final BluetoothReader bluetoothReader, int infoId,
                String deviceInfo, int status);
    }

    /**
     * The OnEnableNotificationCompleteListener listener interface is used to get the result of
     * setting the notifications.
     */
    public interface OnEnableNotificationCompleteListener {

        /**
         * Called when setting the notifications is complete.
         * 
         * @param bluetoothReader reader
         * @param result GATT operation status
         */
        public void onEnableNotificationComplete(final BluetoothReader bluetoothReader,
                int result);
    }

    /**
     * The OnCardStatusChangeListener listener interface is used to get card status changed
     * event.
     */
    public interface OnCardStatusChangeListener {

        /**
         * Called when card status is changed.
         * 
         * @param bluetoothReader reader
         * @param cardStatus card status
         */
        public void onCardStatusChange(final BluetoothReader bluetoothReader, int cardStatus);
    }

    /**
     * The OnResponseApduAvailableListener listener interface is used to get response APDU.
     */
    public interface OnResponseApduAvailableListener {

        /**
         * Called when response APDU is available.
         * 
         * @param bluetoothReader reader
         * @param apdu response APDU, or {@code null} on error
         * @param errorCode error code
         */
        public void onResponseApduAvailable(final BluetoothReader bluetoothReader, byte[] apdu,
                int errorCode);
    }

    /**
     * The OnAtrAvailableListener listener interface is used to get ATR.
     */
    public interface OnAtrAvailableListener {

        /**
         * Called when ATR is available.
         * 
         * @param bluetoothReader reader
         * @param atr ATR, or {@code null} on error
         * @param errorCode error code
         */
        public void onAtrAvailable(final BluetoothReader bluetoothReader, byte[] atr,
                int errorCode);
    }

    /**
     * The OnCardPowerOffCompleteListener listener interface is used to get the result of
     * powering off the card.
     */
    public interface OnCardPowerOffCompleteListener {

        /**
         * Called when powering off the card is complete.
         * 
         * @param bluetoothReader reader
         * @param result error code
         */
        public void onCardPowerOffComplete(final BluetoothReader bluetoothReader, int result);
    }

    /**
     * The OnCardStatusAvailableListener listener interface is used to get card status.
     */
    public interface OnCardStatusAvailableListener {

        /**
         * Called when card status is available.
         * 
         * @param bluetoothReader reader
         * @param cardStatus card status
         * @param errorCode error code
         */
        public void onCardStatusAvailable(final BluetoothReader bluetoothReader, int cardStatus,
                int errorCode);
    }

    /**
     * The OnEscapeResponseAvailableListener listener interface is used to get escape response.
     */
    public interface OnEscapeResponseAvailableListener {

        /**
         * Called when escape response is available.
         * 
         * @param bluetoothReader reader
         * @param response escape response, or {@code null} on error
         * @param errorCode error code
         */
        public void onEscapeResponseAvailable(final BluetoothReader bluetoothReader,
                byte[] response, int errorCode);
    }

    /**
     * The OnAuthenticationCompleteListener listener interface is used to get the result of
     * authentication.
     */
    public interface OnAuthenticationCompleteListener {

        /**
         * Called when authentication is complete.
         * 
         * @param bluetoothReader reader
         * @param errorCode 0 on success, 8 on authentication failure
         */
        public void onAuthenticationComplete(final BluetoothReader bluetoothReader,
                int errorCode);
    }
}
