/*
 * Drives an ACR3901U-S1 card reader over Bluetooth GATT: it resolves the reader's service and
 * characteristic handles, queues notification, read and command operations, and turns incoming
 * notifications into listener callbacks. Commands are framed as command byte, little-endian
 * length, payload and checksum, sent through sendFrame, and, once a secure channel exists,
 * encrypted with the session key and wrapped in a 0x72 frame. Response packets are stitched
 * together in responseBuffer by assembleFrame. handleResponseFrame then checks the checksum,
 * decrypts if needed and routes the result by command code. authenticate starts a two-step mutual
 * challenge whose replies are consumed by handleAuthResponse, so it must complete before commands
 * are encrypted.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * ACR3901U-S1 Bluetooth reader.
 */
public class Acr3901us1Reader extends BluetoothReader {
    private static final String TAG = Acr3901us1Reader.class.getSimpleName();

    // Device Information service.
    private static UUID deviceInfoServiceUuid = UUID
            .fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    /**
     * Each of these characteristic UUIDs is matched in discoverCharacteristics and, for device
     * information, mapped to a numeric info ID by uuidToInfoId.
     */
    private static UUID modelNumberUuid = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID serialNumberUuid = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID firmwareRevisionUuid = UUID
            .fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID manufacturerNameUuid = UUID
            .fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    // Battery service.
    private static UUID batteryServiceUuid = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID batteryLevelUuid = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    // Reader service.
    private static UUID dataServiceUuid = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID dataCharacteristicUuid = UUID
            .fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID commandCharacteristicUuid = UUID
            .fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID statusCharacteristicUuid = UUID
            .fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    // Gatt UUIDs for ACR3901U-S1 reader.
    private static final UUID[][] allGattUuids = {

            // Device Information service.
            {
                    deviceInfoServiceUuid,
                    modelNumberUuid, 
                    serialNumberUuid,
                    firmwareRevisionUuid,
                    manufacturerNameUuid
            },

            // Battery service.
            { batteryServiceUuid,
                    batteryLevelUuid
            },

            // Reader service.
            {
                    dataServiceUuid,
                    dataCharacteristicUuid, 
                    commandCharacteristicUuid,
                    statusCharacteristicUuid
            }
    };

    /**
     * GATT status value reported as card status 1.
     */
    private static final byte[] cardInsertedStatus = { 0x50, 0x02 };

    /**
     * GATT status value reported as card status 2.
     */
    private static final byte[] cardPoweredOffStatus = { 0x50, 0x03 };

    /**
     * GATT status value reported as card status 255.
     */
    private static final byte[] cardRemovedStatus = { 0x50, 0x04 };

    /**
     * Indicates that the device serial number is not assigned.
     */
    private static final byte[] noSerialNumberPattern = { (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff };

    /**
     * Indicates whether a card is absent or not.
     */
    private boolean cardAbsent;

    /**
     * The response buffer.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * Number of packets still expected for the current response frame.
     */
    private int remainingFrames;

    /**
     * Length of the last packet of the response frame.
     */
    private int lastFrameLength;

    // Authentication
    private byte[] masterKey = new byte[16];
    /**
     * Built in handleAuthResponse from 8 bytes of the decrypted device challenge followed by 8
     * bytes of readerRandom; used by every encrypted command and by decryptFrame.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Non-INITIAL values make handleResponseFrame pass each completed frame to handleAuthResponse
     * before normal routing.
     */
    private AuthState authState = AuthState.INITIAL;
    /**
     * Holds the 16 bytes decrypted from the first authentication reply; its first 8 bytes become
     * the start of the session key.
     */
    private byte[] encryptedRandom = new byte[16];
    /**
     * Fresh 16-byte random challenge generated for the second authentication step; the second
     * reply must decrypt back to exactly these bytes.
     */
    private byte[] readerRandom = new byte[16];
    /**
     * Once true, every outgoing command is encrypted and 0x22 responses are decrypted; before
     * that, 0x22 responses are dropped.
     */
    private boolean secureChannelEstablished;

    // Bonding
    private boolean bondingInProgress;

    // Listeners
    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;
    private OnBatteryStatusChangeListener batteryStatusChangeListener;

    /**
     * Constructs the {@link Acr3901us1Reader} class.
     */
    public Acr3901us1Reader() {
        // Tells the base class which UUIDs mark the battery, status and data notifications before
        // any GATT traffic, and reset clears the queue and flags to a known state.
        mGattUuids = allGattUuids;
        mBatteryLevelUuid = batteryLevelUuid;
        mStatusUuid = statusCharacteristicUuid;
        mDataUuid = dataCharacteristicUuid;
        reset();
    }

    /**
     * Constructs the {@link Acr3901us1Reader} class.
     * 
     * @param gatt GATT client
     * @param services GATT services
     */
    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        // The base class receives the GATT client and services; the UUID fields set afterwards are
        // this reader's own.
        super(gatt, services);
        mGattUuids = allGattUuids;
        mBatteryLevelUuid = batteryLevelUuid;
        mStatusUuid = statusCharacteristicUuid;
        mDataUuid = dataCharacteristicUuid;
        reset();
    }

    /**
     * Handles characteristic value.
     * 
     * @param characteristic GATT characteristic
     * @param status GATT operation status 
     */
    @Override
    final void handleCharacteristicValue(BluetoothGattCharacteristic characteristic, int status) {

        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();

        // Any characteristic value, including the manufacturer-name read issued by startBonding,
        // ends the bonding phase so that startBonding can be called again.
        if (bondingInProgress == true) {
            bondingInProgress = false;
        }

        // Empty or missing values produce no callback at all, not even a failure status.
        if (uuid == null || value == null || value.length <= 0) {
            return;
        } 
        
        // Battery level is the first byte read as unsigned, so 0xFF is reported as 255 rather than
        // -1.
        if (uuid.compareTo(batteryLevelUuid) == 0) {

            // Battery level
            if (batteryStatusAvailableListener != null) {
                batteryStatusAvailableListener.onBatteryStatusAvailable(mReader,
                        value[0] & 0xff, status);
            }

        } else if (mOnDeviceInfoAvailableListener != null) {

            // Device information
            String valueStr = "";
            // The device-info branch runs for every non-battery UUID but only when a device-info
            // listener is set; a decoding failure leaves valueStr empty.
            try {
                valueStr = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // Serial number (0x2A25)
            if (uuidToInfoId(uuid) == 10789) {
                // A serial number of ten 0xFF bytes is reported as a fixed text rather than as the
                // raw characters.
                if (Arrays.equals(noSerialNumberPattern, value)) {
                    valueStr = "No SN assigned";
                }
            }

            // UUIDs that uuidToInfoId does not know map to 0 and are dropped silently.
            if (uuidToInfoId(uuid) != 0) {
                mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(mReader, uuidToInfoId(uuid),
                        valueStr, status);
            }
        }
    }

    /**
     * Handles notification enabled event.
     */
    @Override
    final void handleNotificationEnabled() {
        // Completion is reported when notifications are already on or no queued GATT command
        // remains, so the listener fires once the last enable write has been handled; it always
        // reports GATT_SUCCESS.
        if (mNotificationEnabled || mBtQueue.size() == 0) {

            // Call onEnableNotificationComplete when all notification are
            // enabled
            if (mOnEnableNotificationCompleteListener != null) {
                mOnEnableNotificationCompleteListener.onEnableNotificationComplete(mReader,
                        BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Handles battery status notification.
     * 
     * @param batteryStatus battery status
     */
    @Override
    final void handleBatteryStatus(int batteryStatus) {
        if (batteryStatusChangeListener != null) {
            batteryStatusChangeListener.onBatteryStatusChange(mReader, batteryStatus);
        }
    }

    /**
     * Handles card status event.
     * 
     * @param statusBytes card status
     */
    @Override
    final void handleCardStatus(byte[] statusBytes) {
        // Only the three exact two-byte patterns are recognised; any other status value changes
        // neither cardAbsent nor any listener.
        if (statusBytes == null || statusBytes.length <= 0) {
            return;
        }

        // Inserted and powered-off both mean a card is present, so both clear cardAbsent; only the
        // removed pattern sets it, which makes transmitApdu refuse.
        if (Arrays.equals(cardInsertedStatus, statusBytes)) {
            cardAbsent = false;
            if (mOnCardStatusChangeListener != null) {
                mOnCardStatusChangeListener.onCardStatusChange(mReader, 1);
            }
        } else if (Arrays.equals(cardPoweredOffStatus, statusBytes)) {
            cardAbsent = false;
            if (mOnCardStatusChangeListener != null) {
                mOnCardStatusChangeListener.onCardStatusChange(mReader, 2);
            }
        } else if (Arrays.equals(cardRemovedStatus, statusBytes)) {
            cardAbsent = true;
            if (mOnCardStatusChangeListener != null) {
                mOnCardStatusChangeListener.onCardStatusChange(mReader, 255);
            }
        }

    }

    /**
     * Handles response frame.
     * 
     * @param frame response frame
     */
    @Override
    final boolean handleResponseFrame(byte[] frame) {

        // A frame can span several notification packets; false means more packets are expected and
        // nothing is dispatched yet.
        boolean isFrameCompleted = assembleFrame(frame);
        if (!isFrameCompleted) {
            return isFrameCompleted;
        }

        // responseBuffer now holds header, payload and checksum of the whole frame.
        byte[] responseFrame = responseBuffer.toByteArray();

        // Authentication replies are handled first, and the same frame then falls through to the
        // routing below, where its 0x20 and 0x21 cases do nothing further.
        if (authState != AuthState.INITIAL) {
            handleAuthResponse(responseFrame);
        }

        // Frames shorter than four bytes or with a wrong checksum are dropped, but still count as
        // completed so assembly starts afresh.
        if (!isValidFrame(responseFrame)) {
            return isFrameCompleted;
        }

        byte[] respData = null;
        int respStatus = 0;
        boolean isError = false;

        // The command byte is compared before the error bit is masked off, so only an exact 0x22
        // is treated as an encrypted frame.
        if (responseFrame[0] == 0x22) {
            // Encrypted frame
            if (secureChannelEstablished) {
                // Decrypt the frame
                responseFrame = decryptFrame(responseFrame);
            } else {
                return isFrameCompleted;
            }
        }

        // The low seven bits select the handler and the top bit flags an error; a first byte of
        // 0x91, for example, is an error reply with command 0x11.
        int frameCmd = responseFrame[0] & 0x7f;

        // Response APDU length
        int apduLength = responseFrame.length - 3 - 1;
        
        // The payload length is total length minus 3 header bytes and 1 checksum byte, so a 4-byte
        // frame has no payload and respData stays null.
        if (apduLength != 0) {
            // Response APDU
            respData = new byte[apduLength];
            System.arraycopy(responseFrame, 3, respData, 0, apduLength);
        }

        // Error flag
        if ((responseFrame[0] & 0x80) != 0x00) {
            // With the error bit set, the first payload byte is the error code, and the data
            // listeners receive null data.
            isError = true;
        }

        // Check Error Code
        if (isError && apduLength > 0) {
            // Example: frame 0x91 0x02 0x00 0x05 plus checksum gives apduLength 1, respStatus 5
            // and a null response APDU.
            respStatus = respData[0] & 0xff;
        }

        // Each code below is the response counterpart of a command sent by this class: APDU, ATR,
        // power off, card status and escape, then the three authentication and encrypted-frame
        // codes.
        switch (frameCmd) {
        case 0x11:
            if (mOnResponseApduAvailableListener != null) {
                mOnResponseApduAvailableListener.onResponseApduAvailable(this,
                        isError ? null : respData, respStatus);
            }
            break;

        case 0x12:
            if (mOnAtrAvailableListener != null) {
                mOnAtrAvailableListener.onAtrAvailable(this, isError ? null : respData,
                        respStatus);
            }
            break;

        case 0x13:
            if (mOnCardPowerOffCompleteListener != null) {
                mOnCardPowerOffCompleteListener.onCardPowerOffComplete(this, respStatus);
            }
            break;

        case 0x14:
            if (mOnCardStatusAvailableListener != null) {
                int status = 0;
                // On success the card status is the first payload byte and respStatus stays 0; on
                // error the status stays 0 and respStatus carries the code.
                if (!isError && apduLength > 0) {
                    status = respData[0] & 0xff;
                }
                mOnCardStatusAvailableListener.onCardStatusAvailable(this, status, respStatus);
            }
            break;

        case 0x15:
            if (mOnEscapeResponseAvailableListener != null) {
                mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(this,
                        isError ? null : respData, respStatus);
            }
            break;

        // Authentication replies were already processed by handleAuthResponse before this switch.
        case 0x20:
            if (isError) {
                // Error responses are not handled further.
            }
            break;

        case 0x21:
            if (isError) {
                // Error responses are not handled further.
            }
            break;

        case 0x22:
            if (isError) {
                // Error responses are not handled further.
            }
            break;

        default:
            break;
        }

        return isFrameCompleted;
    }

    /**
     * Authenticates with the master key.
     * 
     * @param masterKey master key
     * 
     * @return {@code true} if authentication begins. Otherwise,
     *         return {@code false}
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        // Argument errors are thrown, while a reader without notifications merely returns false,
        // because replies arrive only through notifications.
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16.");
        }

        if (!mNotificationEnabled) {
            return false;
        }

        // The key is copied, so later changes to the caller's array do not affect the handshake.
        System.arraycopy(masterKey, 0, this.masterKey, 0, masterKey.length);

        // The state must change before sending, because the reply can arrive on another callback
        // as soon as the frame is written.
        authState = AuthState.WAITING_AUTH_RESPONSE1;
        // The first authentication command carries no payload, so the frame is 0x70, length 1, 0,
        // and the checksum.
        byte[] cmd = buildFrame((byte) 0x70, null);
        sendFrame(cmd);

        return true;
    }

    /**
     * Enables the notifications of the battery level, data and status
     * characteristics.
     * 
     * @param enabled requested notification state; nothing is done if it equals the
     *        current state.
     * 
     * @return {@code true} if starts setting notification. Otherwise, return
     *         {@code false}.
     */
    @Override
    public boolean enableNotification(boolean enabled) {

        // Once a request has been made, every later call returns true without doing anything.
        if (mNotificationRequested == true) {
            return true;
        }

        mNotificationRequested = true;

        // Asking for the state already in effect returns false and queues nothing.
        if (mNotificationEnabled == enabled) {
            return false;
        }

        // reset clears the GATT queue before the enable commands are added, so they are not mixed
        // with stale operations.
        reset();

        GattCommand gattCommand;
        BluetoothGattCharacteristic characteristic;
        mNotificationCount = 0;

        // Without a GATT client nothing is queued, although the request flag above stays set.
        if (mGatt == null) {
            return false;
        }

        int commandCount = 0;
        for (Iterator<BluetoothGattCharacteristic> iterator = mNotificationCharacteristics
                .iterator(); iterator.hasNext();) {
            characteristic = iterator.next();
            // One GATT command per characteristic from discoverCharacteristics: battery level,
            // data and status, in that order.
            gattCommand = new GattCommand((byte) 0x01, characteristic, enabled);
            mBtQueue.add(gattCommand);
            commandCount++;
        }

        processCommandQueue();
        // One command was counted per list entry, so the result compares the enqueued count with
        // the list size.
        return (commandCount == mNotificationCharacteristics.size());
    }

    /**
     * Gets battery status from the reader.
     * 
     * @return {@code true} if getting battery status starts. Otherwise,
     *         return {@code false}.
     */
    public boolean getBatteryStatus() {
        // Notifications are required here even though this is a plain read that completes in
        // handleCharacteristicValue.
        if (!mNotificationEnabled) {
            return false;
        }

        // Enqueue get battery level operation
        GattCommand gattCommand = new GattCommand((byte) 0x00, mBatteryLevelCharacteristic);
        // A 0x00 GattCommand is a characteristic read, whose value returns through
        // handleCharacteristicValue to the battery listener.
        mBtQueue.add(gattCommand);

        processCommandQueue();
        return true;
    }

    /**
     * Gets card status from the reader.
     * 
     * @return {@code true} if getting card status starts. Otherwise
     *         return {@code false}.
     */
    @Override
    public boolean getCardStatus() {
        if (!mNotificationEnabled) {
            return false;
        }
        
        // A command without payload is a 4-byte frame: 0x65, 1, 0 and the checksum.
        byte[] cmd = buildFrame((byte) 0x65, null);

        // With a secure channel, the whole plain frame, header and checksum included, is encrypted
        // with the session key and becomes the payload of a 0x72 frame; encryption errors return
        // false without sending.
        if (secureChannelEstablished) {

            try {
                // The same encrypt-then-wrap step appears in every command method and must stay in
                // step with decryptFrame on the response side.
                cmd = encrypt(sessionKey, cmd);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Encrypted frame
            cmd = buildFrame((byte) 0x72, cmd);
        }

        sendFrame(cmd);

        return true;
    }

    /**
     * Gets device information by Info ID from the reader.
     * 
     * @param infoId device information ID (short UUID of the characteristic).
     * 
     * @return {@code true} if getting device information starts. Otherwise,
     *         return {@code false}.
     */
    @Override
    public boolean getDeviceInfo(int infoId) {
        // Manufacturer name (10793) may be read before notifications are on; startBonding relies
        // on this after clearing mNotificationEnabled.
        if (!mNotificationEnabled && infoId != 10793) {
            return false;
        }

        GattCommand gattCommand;
        BluetoothGattCharacteristic characteristic = null;

        // IDs 10788, 10789, 10790 and 10793 match the values uuidToInfoId returns; 10787 and 10791
        // pick fields that discoverCharacteristics never assigns, so they work only if the base
        // class set them.
        if (infoId == 10787) {
            characteristic = mSystemIdCharacteristic;
        } else if (infoId == 10788) {
            characteristic = mModelNumberCharacteristic;
        } else if (infoId == 10789) {
            characteristic = mSerialNumberCharacteristic;
        } else if (infoId == 10790) {
            characteristic = mFirmwareRevisionCharacteristic;
        } else if (infoId == 10791) {
            characteristic = mHardwareRevisionCharacteristic;
        } else if (infoId == 10793) {
            characteristic = mManufacturerNameCharacteristic;
        }

        // Unknown IDs and characteristics missing from the device return false without queuing.
        if (characteristic == null) {
            return false;
        }

        // Enqueue get device information operation
        gattCommand = new GattCommand((byte) 0x00, characteristic);
        mBtQueue.add(gattCommand);

        processCommandQueue();
        return true;
    }

    /**
     * Powers off the inserted card.
     * 
     * @return {@code true} if powering off the inserted card starts. Otherwise, return
     *         {@code false}.
     */
    @Override
    public boolean powerOffCard() {
        if (!mNotificationEnabled) {
            return false;
        }

        byte[] cmd = buildFrame((byte) 0x63, null);

        if (secureChannelEstablished) {

            try {
                cmd = encrypt(sessionKey, cmd);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Encrypted frame
            cmd = buildFrame((byte) 0x72, cmd);
        }

        sendFrame(cmd);

        return true;
    }

    /**
     * Powers on the inserted card.
     * 
     * @return {@code true} if powering on the inserted card starts. Otherwise, return
     *         {@code false}.
     */
    @Override
    public boolean powerOnCard() {
        if (!mNotificationEnabled) {
            return false;
        }

        byte[] cmd = buildFrame((byte) 0x62, null);

        if (secureChannelEstablished) {
            try {
                cmd = encrypt(sessionKey, cmd);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Encrypted frame
            cmd = buildFrame((byte) 0x72, cmd);
        }

        sendFrame(cmd);

        return true;
    }

    /**
     * Sets on battery status available listener.
     * 
     * @param listener {@link Acr3901us1Reader.OnBatteryStatusAvailableListener}
     */
    public void setOnBatteryStatusAvailableListener(OnBatteryStatusAvailableListener listener) {
        batteryStatusAvailableListener = listener;
    }

    /**
     * Sets on battery status changed listener.
     * 
     * @param listener {@link Acr3901us1Reader.OnBatteryStatusChangeListener}
     */
    public void setOnBatteryStatusChangeListener(OnBatteryStatusChangeListener listener) {
        batteryStatusChangeListener = listener;
    }

    /**
     * Starts bonding with the device by reading its manufacturer name.
     */
    public void startBonding() {
        
        // A second call is ignored while bonding is in progress; the flag clears on the next
        // characteristic value or on reset.
        if (bondingInProgress) {
            return;
        }
        // The flag is set before the GATT check, so with no GATT client it stays set and later
        // calls return early until reset.
        bondingInProgress = true;
        if (mGatt == null) {
            return;
        }
        // Clearing the flag blocks every other command until notifications are enabled again,
        // leaving only the manufacturer-name read allowed.
        mNotificationEnabled = false;
        // Reading this characteristic is the step that starts pairing with the device.
        getDeviceInfo(10793);
    }

    /**
     * Transmits an APDU.
     * 
     * @param apdu APDU
     * 
     * @return {@code true} if transmitting an APDU starts. Otherwise, return
     *         {@code false}.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        // A card reported removed makes this return false before the argument checks run.
        if (cardAbsent) {
            return false;
        }

        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }

        if (apdu.length == 0) {
            throw new IllegalArgumentException(
                    "The APDU length is equal to zero.");
        }

        if (!mNotificationEnabled) {
            return false;
        }

        // The APDU becomes the payload, so a 5-byte APDU yields a 9-byte frame with length field
        // 6.
        byte[] cmd = buildFrame((byte) 0x6f, apdu);

        if (secureChannelEstablished) {
            try {
                cmd = encrypt(sessionKey, cmd);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Encrypted frame
            cmd = buildFrame((byte) 0x72, cmd);
        }

        sendFrame(cmd);

        return true;
    }

    /**
     * Transmits an escape command.
     * 
     * @param escapeCommand escape command
     * 
     * @return {@code true} if transmitting an escape command starts. Otherwise,
     *         return {@code false}.
     */
    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {

        if (escapeCommand == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }

        if (escapeCommand.length == 0) {
            throw new IllegalArgumentException(
                    "The escape command length is equal to zero.");
        }
        
        if (!mNotificationEnabled) {
            return false;
        }

        // The escape command is framed exactly like an APDU, only with a different command byte,
        // and its reply is routed by code 0x15.
        byte[] cmd = buildFrame((byte) 0x6b, escapeCommand);

        if (secureChannelEstablished) {

            try {
                cmd = encrypt(sessionKey, cmd);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Encrypted frame
            cmd = buildFrame((byte) 0x72, cmd);
        }

        sendFrame(cmd);

        return true;
    }

    /**
     * Handles escape response packets.
     * 
     * @param responseApdu escape response
     * @param errorCode error code
     * 
     * @return {@code true} if a listener received the response. Otherwise,
     *         return {@code false}.
     */
    @Override
    final boolean handleEscapeResponse(byte[] responseApdu, int errorCode) {
        // Reports whether a listener took the response, so the caller can tell a dropped escape
        // reply.
        if (mOnEscapeResponseAvailableListener != null) {
            mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(this, responseApdu,
                    errorCode);
            return true;
        }

        return false;
    }

    /**
     * Discover characteristics from the GATT client.
     * 
     * @param services GATT services
     */
    @Override
    final void discoverCharacteristics(List<BluetoothGattService> services) {

        // The services list only has to be non-null; the services themselves are looked up again
        // through mGatt.
        if (services == null || mGatt == null) {
            return;
        }

        // Reader service
        BluetoothGattService dataService = mGatt
                .getService(dataServiceUuid);
        // A missing reader service leaves the command, data and status handles unset, and the
        // command methods then have nothing to write to.
        if (dataService != null) {

            // Command
            mCommandCharacteristic = dataService.getCharacteristic(commandCharacteristicUuid);

            // Response
            mDataCharacteristic = dataService.getCharacteristic(dataCharacteristicUuid);

            // Status Info
            mStatusCharacteristic = dataService.getCharacteristic(statusCharacteristicUuid);

            // Set data in descriptor attribute
            mDataUuid = dataCharacteristicUuid;
        }

        // Battery service
        BluetoothGattService batteryService = mGatt.getService(batteryServiceUuid);

        // The battery UUID is set again so that the base class can recognise its notifications.
        if (batteryService != null) {

            // Battery level
            mBatteryLevelCharacteristic = batteryService.getCharacteristic(batteryLevelUuid);

            // Set data in descriptor attribute
            mBatteryLevelUuid = batteryLevelUuid;
        }

        // Device Information service
        BluetoothGattService deviceInfoService =
                mGatt.getService(deviceInfoServiceUuid);

        // Each characteristic here is later picked by getDeviceInfo according to its info ID.
        if (deviceInfoService != null) {

            // Model Number
            mModelNumberCharacteristic = deviceInfoService
                    .getCharacteristic(modelNumberUuid);

            // Serial Number
            mSerialNumberCharacteristic = deviceInfoService
                    .getCharacteristic(serialNumberUuid);

            // Firmware Revision
            mFirmwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(firmwareRevisionUuid);

            // Manufacturer Name
            mManufacturerNameCharacteristic = deviceInfoService
                    .getCharacteristic(manufacturerNameUuid);
        }

        // The notification list is filled only while it is empty, so repeated discovery does not
        // add duplicates; missing characteristics are skipped.
        if (mNotificationCharacteristics != null && mNotificationCharacteristics.size() == 0) {

            // Notification all statuses and response
            if (mBatteryLevelCharacteristic != null) {
                mNotificationCharacteristics.add(mBatteryLevelCharacteristic);
            }

            if (mDataCharacteristic != null) {
                mNotificationCharacteristics.add(mDataCharacteristic);
            }

            if (mStatusCharacteristic != null) {
                mNotificationCharacteristics.add(mStatusCharacteristic);
            }
        }
    }

    /**
     * Resets the reader.
     */
    @Override
    final void reset() {

        // The busy flag is cleared under the object lock, so it is not changed during another
        // synchronized section on this reader.
        synchronized (this) {
            mReaderBusy = false;
        }

        // The queue may not exist yet when the no-argument constructor calls reset.
        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        // Authentication state, session key and the secure channel flag are left as they are.
        bondingInProgress = false;
        cardAbsent = false;
    }
    
    /**
     * Converts a UUID to device information ID.
     * 
     * @param uuid UUID to be converted
     * 
     * @return the device information ID, or 0 if the UUID is unknown.
     */
    @Override
    final int uuidToInfoId(UUID uuid) {

        // The same IDs are passed to the device-info listener and accepted by getDeviceInfo.
        if (uuid.compareTo(modelNumberUuid) == 0) {
            return 10788;
        } else if (uuid.compareTo(serialNumberUuid) == 0) {
            return 10789;
        } else if (uuid.compareTo(firmwareRevisionUuid) == 0) {
            return 10790;
        } else if (uuid.compareTo(manufacturerNameUuid) == 0) {
            return 10793;
        } else {
            // 0 means "not a device-info characteristic", and handleCharacteristicValue suppresses
            // the callback for it.
            return 0;
        }
    }

    /**
     * Builds frame.
     * 
     * @param command command
     * @param data data
     * 
     * @return frame
     */
    private byte[] buildFrame(byte command, byte[] data) {
        // The length field counts the payload plus the checksum byte, so it starts at 1 for a
        // command without data.
        int rawLen = 1;
        int datalen = 0;
        int frameLen = 0;

        if (data != null && data.length > 0) {
            datalen = data.length;
            rawLen += datalen;
        }

        // Three header bytes are added: command and the two length bytes.
        frameLen = rawLen + 3;
        byte[] result = new byte[frameLen];
        result[0] = command;
        // The length is stored low byte first; a 300-byte payload gives rawLen 301, stored as
        // 0x2D, 0x01.
        result[1] = (byte) rawLen;
        result[2] = (byte) (rawLen >> 8);

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, result, 3, data.length);
        }

        // The checksum covers every byte before it, header included, and isValidFrame recomputes
        // it over the same span.
        result[frameLen - 1] = checksum(result, 0, frameLen - 1);

        return result;
    }

    /**
     * Checks whether the frame is valid or not.
     * 
     * @param frame frame
     * 
     * @return {@code true} if the frame is valid. Otherwise,
     *         return {@code false}.
     */
    private boolean isValidFrame(byte[] frame) {
        // Four bytes is the smallest valid frame: a 3-byte header plus the checksum.
        if (frame == null || frame.length < 4) {
            return false;
        }

        // The checksum is recomputed over all but the last byte and compared with the last byte.
        byte frameChecksum = checksum(frame, 0, frame.length - 1);
        byte checksum = frame[frame.length - 1];
        if (frameChecksum != checksum) {
            return false;
        }

        return true;
    }

    /**
     * Assembles frame.
     * 
     * @param packet packet
     * 
     * @return {@code true} if assembling a frame is completed. Otherwise,
     *         return {@code false}.
     */
    private boolean assembleFrame(byte[] packet) {

        boolean result = false;
        int frameLength = 0;

        // A zero counter means this packet starts a new frame, so its header gives the total size.
        if (remainingFrames == 0) {

            if (packet.length > 2) {

                // The header length is little-endian and excludes the 3 header bytes, which are
                // added back next.
                frameLength =
                        (packet[1] & 0xff) | ((packet[2] & 0xff) << 8);
                // Example with a maxPacketLength of 20 and a header length of 40: the frame is 43
                // bytes, the last packet holds 43 % 20 = 3 bytes, and 43 / 20 = 2 plus 1 gives 3
                // packets.
                frameLength += 3;

                // Total frame length
                lastFrameLength = frameLength % maxPacketLength;
                // An exact multiple means the last packet is full: a 40-byte frame gives 2 packets
                // of 20 bytes each.
                if (lastFrameLength == 0) {
                    lastFrameLength = maxPacketLength;
                }
                // Whole packets are counted, plus one more for a partial tail.
                remainingFrames = frameLength / maxPacketLength;
                if (lastFrameLength != maxPacketLength) {
                    remainingFrames += 1;
                }

                // The buffer is cleared only here, so a new frame never keeps bytes from an
                // earlier one.
                responseBuffer.reset();
                try {
                    responseBuffer.write(packet);
                } catch (IOException e1) {
                }

                // The first packet has already been stored, so the counter drops by one; a
                // single-packet frame completes at once.
                if (remainingFrames == 1) {
                    // Only one packet
                    remainingFrames = 0;
                    result = true;
                } else if (remainingFrames > 1) {
                    remainingFrames -= 1;
                }
            }

        } else if (remainingFrames == 1) {
            // Last packet
            remainingFrames = 0;

            // The final packet must have exactly the predicted tail length; otherwise the frame is
            // dropped and the next packet starts a new one.
            if (packet.length == lastFrameLength) {
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {
                }
                result = true;
            }

        } else if (remainingFrames > 1) {
            // Not last packet
            if (packet.length == maxPacketLength) {
                // Middle packets must be full-sized; a short one resets the counter, so the
                // partial frame is discarded when the next packet arrives.
                remainingFrames -= 1;
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {
                }
            } else {
                remainingFrames = 0;
            }

        }

        return result;
    }

    /**
     * Handles authentication response.
     * 
     * @param frame frame
     */
    private void handleAuthResponse(byte[] frame) {
        // Every call creates these buffers fresh; only readerRandom, encryptedRandom and
        // sessionKey carry state between steps.
        Random random = new SecureRandom();
        byte[] data = new byte[32];
        byte[] encryptedData = new byte[32];
        byte[] decryptedData = new byte[16];

        switch (authState) {
        case INITIAL:
            break;
        case WAITING_AUTH_RESPONSE1:

            // A valid first reply is command 0x20 with at least 20 bytes: 3 header bytes, a
            // 16-byte challenge and the checksum.
            if (isValidFrame(frame) && frame.length >= 20 && frame[0] == 0x20) {

                try {
                    // The 16 challenge bytes start right after the header and are decrypted with
                    // the master key.
                    decrypt(masterKey, frame, 3, 16, encryptedRandom, 0);
                } catch (GeneralSecurityException e1) {
                }

                // Build Auth 2 frame
                random.nextBytes(readerRandom);
                // The 32-byte block is the reader's random followed by the decrypted device
                // challenge, run through decrypt with the master key and sent as the 0x71 payload.
                System.arraycopy(readerRandom, 0, data, 0, readerRandom.length);
                System.arraycopy(encryptedRandom, 0, data, readerRandom.length,
                        encryptedRandom.length);

                try {
                    decrypt(masterKey, data, 0, 32, encryptedData, 0);
                } catch (GeneralSecurityException e) {
                }

                // The state moves on before sending, so the second reply is routed to the next
                // case.
                authState = AuthState.WAITING_AUTH_RESPONSE2;
                byte[] cmd = buildFrame((byte) 0x71, encryptedData);
                sendFrame(cmd);

            } else {

                // A malformed first reply ends the attempt at once with failure code 8.
                authState = AuthState.INITIAL;
                if (mOnAuthenticationCompleteListener != null) {
                    mOnAuthenticationCompleteListener.onAuthenticationComplete(this, 8);
                }
            }
            break;

        case WAITING_AUTH_RESPONSE2:

            int status = 0;
            // The second reply has the same shape as the first but command 0x21; anything else
            // leaves status 0 and reports failure.
            if (isValidFrame(frame) && frame.length >= 20 && frame[0] == 0x21) {
                try {
                    decrypt(masterKey, frame, 3, 16, decryptedData, 0);
                } catch (GeneralSecurityException e) {
                }

                // The device proves it holds the key by returning readerRandom; only then are the
                // session key built and the secure channel turned on.
                if (Arrays.equals(decryptedData, readerRandom)) {
                    // Build session key
                    System.arraycopy(encryptedRandom, 0, sessionKey, 0, 8);
                    System.arraycopy(readerRandom, 0, sessionKey, 8, 8);
                    status = 1;
                    secureChannelEstablished = true;
                }
            }

            // Success and failure both return to INITIAL, so a new authenticate call can start
            // again.
            authState = AuthState.INITIAL;
            if (mOnAuthenticationCompleteListener != null) {
                // 0 on success, 8 on authentication failure
                status = status > 0 ? 0 : 8;
                mOnAuthenticationCompleteListener.onAuthenticationComplete(this, status);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Decrypts a frame.
     * 
     * @param frame frame
     * 
     * @return decrypted frame
     */
    private byte[] decryptFrame(byte[] frame) {
        // The encrypted block is everything between the 3-byte header and the checksum.
        int aeslen = frame.length - 3 - 1;
        byte[] paddedData = new byte[aeslen];

        try {
            decrypt(sessionKey, frame, 3, aeslen, paddedData, 0);
        } catch (GeneralSecurityException e1) {
        }

        // The decrypted block begins with its own frame header, whose little-endian length gives
        // the real size without padding.
        int length = (paddedData[1] & 0xff) | ((paddedData[2] & 0xff) << 8);
        // Example: a 16-byte block whose inner length is 6 keeps 9 bytes, namely header, 5 data
        // bytes and checksum; a length that runs past the block is clipped to the block size.
        length = length + 3 >= aeslen ? aeslen : length + 3;

        // The trimmed inner frame is then parsed by handleResponseFrame exactly like an
        // unencrypted frame.
        byte[] decryptedData = new byte[length];
        System.arraycopy(paddedData, 0, decryptedData, 0, length);

        return decryptedData;
    }

    /**
     * The authentication step
     */
    enum AuthState {
        /**
         * INITIAL means no handshake is running; the two waiting states expect the 0x20 and 0x21
         * replies in that order.
         */
        INITIAL, WAITING_AUTH_RESPONSE1, WAITING_AUTH_RESPONSE2
    }

    /**
     * The OnBatteryStatusChangeListener listener interface is used to get battery status
     * changed event.
     */
    public interface OnBatteryStatusChangeListener {

        /**
         * Called when battery level is changed.
         * 
         * @param bluetoothReader reader
         * @param batteryLevel battery level
         */
        public void onBatteryStatusChange(final BluetoothReader bluetoothReader, int batteryLevel);
    }

    /**
     * The OnBatteryStatusAvailableListener listener interface is used to get battery status.
     */
    public interface OnBatteryStatusAvailableListener {

        /**
         * Called when battery status is available.
         * 
         * @param bluetoothReader reader
         * @param batteryLevel battery level
         * @param status GATT operation status
         */
        public void onBatteryStatusAvailable(final BluetoothReader bluetoothReader,
                int batteryLevel, int status);
    }
}
