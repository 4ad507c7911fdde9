/*
 * Queues Bluetooth GATT reads, writes and notification switches in one static FIFO queue, so the
 * shared BluetoothGatt has at most one request in progress at a time. Each public request method
 * looks up the characteristic, wraps it in a GattOperationWrapper, adds it to the queue and calls
 * tryAct. tryAct starts the head entry if it is not already running. Completion is reported
 * through finishOperation, which removes the running head, runs its post-command and starts the
 * next entry. init must supply the gatt before any request, and disconnect lets the queue drain
 * before the link is disconnected and closed.
 */
package com.quavevia.maxstone.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.quavevia.maxstone.core.BtTrigger;
import com.quavevia.maxstone.core.Protocol;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BtUtils {

    private final static String TAG = "BtUtils";
    /**
     * Holds the head entry for as long as it runs; only finishOperation (or a clear) removes it,
     * and that is how tryAct tells a busy link from an idle one.
     */
    static private BlockingQueue<GattOperationWrapper> operationQueue = new LinkedBlockingQueue<GattOperationWrapper>();
    /**
     * Set by disconnect and cleared by init; while it is true, tryAct starts no new operation.
     */
    private  static  boolean isDisconnect = false;
    public static boolean readGatt(UUID uuidService, UUID uuidRead) {
       return readGatt(uuidService, uuidRead, null);
    }

    /**
     * Returns false without queuing when the characteristic is not found, and it reports the gatt
     * details. Otherwise it returns the result of the queue add, so true means the read was
     * queued, not that it succeeded. The trigger gives no data, and callback runs only after
     * finishOperation is called with the characteristic's UUID.
     */
    public static boolean readGatt(UUID uuidService, UUID uuidRead, final Runnable callback) {
        Log.v(TAG, "readGatt,uuid=" + uuidRead);
        boolean ret = true;
        BluetoothGattCharacteristic bgc = getCharacteristic(uuidService, uuidRead);
        if (bgc == null) {
            ret = false;
            Log.e(TAG, "get BluetoothGattCharacteristic failed");
            Utils.reportDetail(mGatt);
        } else {
            ret = operationQueue.add(
                    new GattOperationWrapper(GATT_OPERATION.read_characteristic, bgc, new BtTrigger() {
                        @Override
                        public byte[] preCommand() {
                            return  null;
                        }

                        @Override
                        public void postCommand() {
                            if (callback != null)
                                callback.run();
                        }
                    }));
            tryAct();
        }
        return ret;
    }

    /**
     * mGatt must already be set by init. Returns null when either the service or the
     * characteristic is absent; only a missing characteristic also reports the service's details.
     */
    public static BluetoothGattCharacteristic getCharacteristic(UUID uuidService, UUID uuidChar) {
        BluetoothGattCharacteristic ret = null;
        BluetoothGattService bgs = mGatt.getService(uuidService);
        if (bgs == null) {
            Log.e(TAG, "get service error");
        } else {
            ret = bgs.getCharacteristic(uuidChar);
            if (ret == null) {
                Log.e(TAG, "get char error");
                Utils.reportDetail(bgs);
            }
        }
        return ret;
    }


    /**
     * The bytes are taken from postCallback.preCommand only when this entry reaches the head and
     * runs, not at enqueue time, so the trigger can build its data at send time. If postCallback
     * is null, run sets no value and writes whatever value the characteristic already holds.
     */
    public static boolean writeGatt(final UUID uuidService, final UUID uuidWrite, BtTrigger postCallback) {
        Log.v(TAG, "writeGatt,uuid=" + uuidWrite + ",using dynamic data.");
        BluetoothGattCharacteristic bgc = getCharacteristic(uuidService, uuidWrite);
        if (bgc == null)
            return false;
        boolean queueRet = operationQueue.add(
                new GattOperationWrapper(GATT_OPERATION.write_characteristic, bgc, postCallback));
        tryAct();
        return queueRet;
    }

    public static boolean writeGatt(final UUID uuidService, final UUID uuidWrite, final byte[] data) {
        return writeGatt(uuidService, uuidWrite, data, null);
    }


    /**
     * Wraps the fixed bytes in a trigger whose preCommand returns them unchanged and whose
     * postCommand runs callback if it is not null.
     */
    public static boolean writeGatt(final UUID uuidService, final UUID uuidWrite, final byte[] data, final Runnable callback) {

      return BtUtils.writeGatt(uuidService, uuidWrite, new BtTrigger() {
            @Override
            public byte[] preCommand() {
                return data;
            }

            @Override
            public void postCommand() {
                if (callback != null)
                    callback.run();
            }
        });
    }

    /**
     * When run, the entry first turns on local notification delivery and then writes the enable
     * value to the descriptor found by Protocol.UUID_DESC_NOTIFY_SWITCH. Its uuid is the
     * descriptor's UUID, so finishOperation must be called with that UUID and not the
     * characteristic's. It has no trigger, so no post-command runs. Returns true only when the
     * entry was queued.
     */
    static public boolean enableNotify(UUID uuidService, UUID uuidCharNotify) {
        boolean ret = false;
        BluetoothGattCharacteristic bgc = getCharacteristic(uuidService, uuidCharNotify);
        if (bgc == null) {
            Log.w(TAG, "get notify error");
        } else {
            BluetoothGattDescriptor bgd =  bgc.getDescriptor(Protocol.UUID_DESC_NOTIFY_SWITCH);
            if (bgd == null) {
                Log.w(TAG, "get descriptor failed");
            } else {
                if (!operationQueue.add(
                        new GattOperationWrapper(GATT_OPERATION.enable_notify, bgd, bgc))) {
                    tryAct();
                } else {
                    tryAct();
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Synchronized on the class lock together with tryAct. Only a running head whose UUID matches
     * is removed. For example, if the head is a running write on A, finishOperation(B) logs a
     * mismatch and keeps the head, and tryAct then finds it running and does nothing. The callback
     * runs before the next start, so work it queues goes behind entries that are already waiting.
     */
    synchronized public static void finishOperation(UUID finishUuid) {
        GattOperationWrapper opw = operationQueue.peek();
        if (opw != null) {
            if (opw.uuid.equals(finishUuid)) {
                if (opw.isRunning) {
                    operationQueue.poll();
                    opw.runCallBack();
                    Log.v(TAG, "Operation finished, uuid=" + finishUuid);
                } else {
                    Log.e(TAG, "head operation is not running!");
                }
            } else {
                Log.e(TAG, "head operation not match!: finish=" + finishUuid + ",head=" + opw.uuid);
            }
            tryAct();
        } else {
            Log.w(TAG, "finished operation no in queue:uuid=" + finishUuid);
        }
    }


    /**
     * A head whose run returns false stays at the head with isRunning false, so the next tryAct
     * call retries it. When the disconnect flag is set and the queue is empty, the gatt is
     * disconnected, closed and set to null, and init is then needed before any further request.
     */
    synchronized public static void tryAct() {
        GattOperationWrapper opw = operationQueue.peek();

        if (opw != null) {
            if (!opw.isRunning) {
                if (isDisconnect) {
                    mGatt.disconnect();
                } else {
                    opw.run();
                }

            } else {
                Log.v(TAG, "OPERATION is running:" + opw);
            }
        } else {
            if (isDisconnect) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
        }

    }


    /**
     * Shared by every static method and by GattOperationWrapper.run. It is set by init and set to
     * null by tryAct at the end of a disconnect.
     */
    private static BluetoothGatt mGatt;

    /**
     * Clears the queue so that entries left from an earlier connection never run on the new gatt.
     */
    public static void init( BluetoothGatt gatt) {
        isDisconnect = false;
        mGatt = gatt;
        operationQueue.clear();
    }


    static public boolean disableNotify(UUID uuidService, UUID uuidCharNotify) {
        boolean ret = false;
        BluetoothGattCharacteristic bgc = getCharacteristic(uuidService, uuidCharNotify);
        if (bgc == null) {
            Log.w(TAG, "get notify error");
        } else {
            BluetoothGattDescriptor bgd =  bgc.getDescriptor(Protocol.UUID_DESC_NOTIFY_SWITCH);
            if (bgd == null) {
                Log.w(TAG, "get descriptor failed");
            } else {
                if (!operationQueue.add(
                        new GattOperationWrapper(GATT_OPERATION.disable_notify, bgd, bgc))) {
                    tryAct();
                } else {
                    tryAct();
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * If an operation is running, the actual disconnect waits until finishOperation has drained
     * the queue through tryAct.
     */
    public static void disconnect() {
        isDisconnect = true;
        tryAct();
    }

    /**
     * Also drops a running head, so a later finishOperation for it logs that it is not in the
     * queue.
     */
    public static void clearTaskQue() {
        operationQueue.clear();
    }


    /**
     * One queued GATT request. isRunning turns true only after the platform call accepts the
     * request.
     */
    static public class GattOperationWrapper {

        public boolean isRunning = false;
        public GattOperationWrapper(GATT_OPERATION _op, BluetoothGattCharacteristic _bgc, BtTrigger _postCallBack) {
            op = _op;
            characteristic = _bgc;
            uuid = characteristic.getUuid();
            trigger = _postCallBack;
        }
        public GATT_OPERATION op;
        public BluetoothGattCharacteristic characteristic;
        public BluetoothGattDescriptor descriptor;

        public UUID uuid;
        public BtTrigger trigger;

        /**
         * Used for notification switches. The trigger stays null, so runCallBack does nothing for
         * these entries.
         */
        public GattOperationWrapper(GATT_OPERATION _op, BluetoothGattDescriptor _bgd, BluetoothGattCharacteristic _bgc) {
            op = _op;
            characteristic = _bgc;
            descriptor = _bgd;
            uuid = descriptor.getUuid();
        }

        /**
         * Returns whether the platform accepted the request. For notification entries it returns
         * false if either the local switch or the descriptor write fails.
         */
        public boolean run() {
            boolean ret = false;
            switch (op) {
                case write_characteristic:
                    if (trigger != null) {
                        byte[] data = trigger.preCommand();
                        Log.d(TAG, "write , data = " + Arrays.toString(data));
                        characteristic.setValue(data);
                    }
                    ret = mGatt.writeCharacteristic(characteristic);
                    break;
                case read_characteristic:
                    ret = mGatt.readCharacteristic(characteristic);
                    break;
                // setCharacteristicNotification only changes delivery on the phone side; the
                // descriptor write is what tells the remote device to send or stop notifications.
                case enable_notify: {
                    if (!mGatt.setCharacteristicNotification(characteristic, true)) {
                        ret = false;
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        ret = mGatt.writeDescriptor(descriptor);
                    }
                    break;
                }
                case  disable_notify:
                {
                    if (!mGatt.setCharacteristicNotification(characteristic, false)) {
                        ret = false;
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        ret = mGatt.writeDescriptor(descriptor);
                    }
                    break;
                }
            }
            // Both objects are reported because a failure can come from either one; descriptor is
            // null for characteristic entries.
            if (!ret) {
                Log.e(TAG, "operation failed! op=" + op + ",uuid=" + uuid);
                Utils.reportDetail(characteristic);
                Utils.reportDetail(descriptor);
            } else {
                isRunning = true;
            }
            return ret;
        }

        @Override
        public String toString() {
            return "GattOperationWrapper{" +
                    "isRunning=" + isRunning +
                    ", op=" + op +
                    ", characteristic=" + characteristic +
                    ", descriptor=" + descriptor +
                    ", uuid=" + uuid +
                    '}';
        }

        /**
         * Exceptions are caught and logged so that a failing post-command cannot stop
         * finishOperation from going on to tryAct.
         */
        public void runCallBack() {
            Log.v(TAG,"Running postCommand of " + this.toString());
            try{
                if (trigger != null)
                    trigger.postCommand();
            } catch (Exception e) {
                Log.e(TAG, "postCommand error", e);
            }
        }
    }

    enum GATT_OPERATION {
        read_characteristic, write_characteristic, read_descriptor, write_descriptor, enable_notify, disable_notify
    }


}
