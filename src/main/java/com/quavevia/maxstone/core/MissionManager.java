/*
 * Tracks the camera mission mode and drives timelapse, auto bulb, manual bulb and video over GATT.
 * startTime doubles as the phase marker: the negative sentinels mark steps before the device
 * reports a real start, and getTimeLapse/getTimeRemaining return -1 until it turns positive.
 * Starting a timelapse or auto bulb runs in order: startMission enables count notifications,
 * onNotifyEnabled writes the command bytes, and onMissionStart stores the start time and writes it
 * back. onPhotoTakenCountNotify advances the count and drops to READY when the total is reached.
 * isTaskStopping blocks new starts while a stop write is pending.
 */
package com.quavevia.maxstone.core;

import android.content.Intent;
import android.util.Log;

import com.quavevia.maxstone.core.MaxstoneController.MissionMode;
import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.Utils;

public class MissionManager {
    private static final String TAG = "MissionManager";
    private final MaxstoneControllerAndroidBLEImpl controller;

    /**
     * Command of the current timelapse or auto bulb mission; stop() clears it.
     */
    private MissionCommand missionCommand;
    private MissionMode mode;
    /**
     * Epoch milliseconds once positive, since elapsed time is measured against
     * System.currentTimeMillis(). Otherwise it is one of the negative phase sentinels.
     */
    private long startTime;
    /**
     * Expected mission length in milliseconds, taken from MissionCommand.getMissionTotalTime(); it
     * is 0 for manual bulb and video.
     */
    private long totalTime;
    private long photoTakenCount;
    private long photoTotalCount;
    /**
     * In bulb missions each frame produces two count notifications, which decides how counts are
     * broadcast.
     */
    private boolean isBulb;
    private boolean isTaskStopping = false;

    public MissionManager(MaxstoneControllerAndroidBLEImpl maxstoneControllerAndroidBLE) {
        controller = maxstoneControllerAndroidBLE;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Running modes re-read their state from the device, while READY and TIMER only record the
     * mode.
     */
    public synchronized void updateMode(MissionMode state) {
        this.mode = state;
        switch (state){
            case TIMELAPSE:
            case BULB_AUTO:
            case BULB_MANUAL:
            case VIDEO:
                if(!resumeMission(state))
                    Log.e(TAG, "resume TimeLapse Task failed");
                break;
            case READY:
            case TIMER:
                break;
            default:
                Log.e(TAG, "task state format error");
                break;
        }
    }

    /**
     * Issues the reads and the enable request in order and returns false at the first request
     * BtUtils refuses. Setting BEFORE_COMMAND_READ rather than BEFORE_NOTIFY_ENABLED keeps
     * onNotifyEnabled from writing the command again when this enable completes.
     */
    public boolean resumeMission(MissionMode state) {
        if (state==MissionMode.TIMELAPSE||state==MissionMode.BULB_AUTO) {
            startTime = BEFORE_COMMAND_READ;
            if (!BtUtils.readGatt(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_MISSION_COMMAND)) {
                return false;
            }
            if(!BtUtils.readGatt(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_MISSION_START_DATE)){
                return false;
            }
            if (!BtUtils.readGatt(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_TASK_COUNT_NOTIFY)) {
                return false;
            }
            if (!BtUtils.enableNotify(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_TASK_COUNT_NOTIFY)) {
                return false;
            }
        }else {
            if (!BtUtils.readGatt(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_MISSION_START_DATE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * While still waiting for notifications, no command has been written, so the command is
     * dropped locally with no GATT write. Manual bulb and video stop by writing the same value
     * their start wrote. When the write is refused, this returns false and leaves the mode
     * unchanged.
     */
    public boolean stop() {
        boolean result = true;
        if (startTime == BEFORE_NOTIFY_ENABLED) {
            missionCommand = null;
            mode = MissionMode.READY;
            return true;
        } else {
            isTaskStopping = true;
        }
        switch (mode) {
            case TIMELAPSE:
            case BULB_AUTO:
                missionCommand = null;
                result = BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                        Protocol.UUID_CHAR_TASK_MODE_STOP, Utils.toBytes(0x4b),
                        stopTaskCallBack);
                break;
            case BULB_MANUAL:
                result = BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                        Protocol.UUID_CHAR_SHUTTER, Utils.toBytes(0x01),
                        stopTaskCallBack);
                break;
            case VIDEO:
                result = BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                        Protocol.UUID_CHAR_VIDEO, Utils.toBytes(0x102),
                        stopTaskCallBack);

                break;
            default:
                // Nothing runs, so nothing is written and no stop is pending.
                isTaskStopping = false;
                break;
        }
        if (!result) {
            return false;
        }
        mode = MissionMode.READY;
        return result;
    }

    /**
     * Passed with each stop write; running it lets new missions start again.
     */
    private Runnable stopTaskCallBack = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "stopTaskCallBack...");
            isTaskStopping = false;
        }
    };

    /**
     * Only issues the read request; the device's mode is not returned here.
     */
    public boolean readDeviceMissionMode() {
        if (!BtUtils.readGatt(Protocol.UUID_SERVICE_DE00,
                Protocol.UUID_CHAR_MISSION_MODE)) {
            Log.e(TAG, "read Device Task State Failed");
            return false;
        }
        return true;

    }

    /**
     * Non-bulb missions broadcast every count, and bulb missions only even counts. A 10-frame bulb
     * timelapse has a total of 20, so it broadcasts at 2, 4 … 20, and count 20 ends it.
     */
    public void onPhotoTakenCountNotify(long photoTakenCount) {
        Log.v(TAG, "onPhotoTakenCountNotify:" + photoTakenCount);
        this.photoTakenCount = photoTakenCount;
        if ((!isBulb || (photoTakenCount % 2 == 0))) {
            controller.getService().sendBroadcast(
                    new Intent(Protocol.Action.TASK_PHOTO_COUNT));
        }
        // if timelapse was stopped by itself
        if (this.photoTakenCount == getPhotoTotalCount()) {
            mode = MissionMode.READY;
            readDeviceMissionMode();
            isTaskStopping = false;
        }
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setPhotoTotalCount(long photoTotalCount) {
        this.photoTotalCount = photoTotalCount;
    }

    public long getPhotoTotalCount() {
        return photoTotalCount;
    }

    // params b is delay time ,not exposure time
    public static MissionCommand getTimelapseMissionCommand(long frame, long interval,
                                                            boolean isBulb, long firstExposure, long lastExposure) {
        Log.v(TAG, "getTimelapseMissionCommand: frame=" + frame
                + ",interval=" + interval + ",isBulb:" + isBulb
                + ",firstExposure=" + firstExposure + ",lastExposure="
                + lastExposure);
        MissionCommand command;
        interval *= 1000;
        if (isBulb) {
            firstExposure *= 1000;
            lastExposure *= 1000;
            long exposureStep = 0;
            if (frame >= 1) {
                exposureStep = Math.round((lastExposure - firstExposure) / (frame - 1F));
            }
            command = new MissionCommand(firstExposure, interval, exposureStep, frame * 2, TIMELAPSE_COMMAND_ID_BULB);
        } else {
            command = new MissionCommand(interval, interval, 0, frame, TIMELAPSE_COMMAND_ID_NON_BULB);
        }
        return command;
    }

    /**
     * Needs at least one frame and no pending stop. missionCommand is assigned before the start is
     * tried and stays assigned when it fails; the mode changes only on success.
     */
    public boolean startTimelapse(long frame, long interval, boolean isBulb, long firstExposure, long lastExposure) {
        boolean ret = false;
        if (frame > 0 && !isTaskStopping) {
            setBulb(isBulb);
            missionCommand = getTimelapseMissionCommand(frame, interval,
                    isBulb, firstExposure, lastExposure);
            if (!startMission(missionCommand)) {
                Log.v(TAG, "start Mission Failed,missionCommand = " + missionCommand);
            } else {
                mode = MissionMode.TIMELAPSE;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * One bulb frame counts twice, hence s=2. With time 30, a=b=30000, and the total time is
     * 1·30000 = 30000 ms.
     */
    public boolean startAutoBulb(long time) {
        Log.v(TAG, "startAutoBulb,time=" + time);
        boolean ret = false;
        if (!isTaskStopping && time > 0) {
            time *= 1000;
            missionCommand = new MissionCommand(time, time, 0, 2, BULB_AUTO_COMMAND_ID);
            setBulb(true);
            if (!startMission(missionCommand)) {
                Log.v(TAG, "start Mission Failed,missionCommand = " + missionCommand);
            } else {
                mode = MissionMode.BULB_AUTO;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Totals are set before the enable request. The command itself is written later by
     * onNotifyEnabled, once startTime reads BEFORE_NOTIFY_ENABLED.
     */
    private boolean startMission(MissionCommand missionCommand) {
        boolean ret = false;
        Log.v(TAG, "start mission :" + missionCommand);
        setPhotoTotalCount(missionCommand.s);
        setTotalTime(missionCommand.getMissionTotalTime());
        if (BtUtils.enableNotify(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_TASK_COUNT_NOTIFY)) {
            startTime = MissionManager.BEFORE_NOTIFY_ENABLED;
            ret = true;
        }
        return ret;
    }

    /**
     * All three sentinels are non-positive, so the timers report -1 in every phase. -2 waits for
     * notifications, -1 follows a command or shutter write, and -3 marks a resume read.
     */
    private static final long BEFORE_NOTIFY_ENABLED = -2;
    private static final long BEFORE_COMMAND_WROTE = -1;
    private static final long BEFORE_COMMAND_READ = -3;
    /**
     * The id goes into byte 14 of the command; 0x30 and 0x32 make MissionCommand.isBulb() true.
     */
    public static final byte TIMELAPSE_COMMAND_ID_BULB = 0x30;
    public static final byte BULB_AUTO_COMMAND_ID = 0x32;
    public static final byte TIMELAPSE_COMMAND_ID_NON_BULB = 0x31;

    /**
     * No command or notification is used: the shutter write alone starts it. Because totalTime is
     * 0, getTimeRemaining reads 0 once a start time arrives.
     */
    public boolean startManualBulb() {
        boolean ret = false;
        if (!isTaskStopping) {
            if (BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                    Protocol.UUID_CHAR_SHUTTER, Utils.toBytes(0x01))) {
                setTotalTime(0);
                startTime = BEFORE_COMMAND_WROTE;
                mode = MissionMode.BULB_MANUAL;
                ret = true;
            }
        }
        return ret;
    }

    public boolean startVideo() {
        boolean ret = false;
        if (!isTaskStopping) {
            if (BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                    Protocol.UUID_CHAR_VIDEO, Utils.toBytes(0x102))) {
                setTotalTime(0);
                startTime = BEFORE_COMMAND_WROTE;
                mode = MissionMode.VIDEO;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Ignored in READY, so a start report arriving after a stop changes nothing. Only timelapse
     * and auto bulb echo the time back; a failed echo is logged and the local time is kept.
     */
    public void onMissionStart(long startTime) {
        if (this.mode == MissionMode.READY) {
            return;
        }
        this.startTime = startTime;
        if (mode == MissionMode.BULB_AUTO || mode == MissionMode.TIMELAPSE) {
            if (!BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                    Protocol.UUID_CHAR_MISSION_START_DATE,
                    Utils.getTaskTime(startTime))) {
                Log.w(TAG, "write mission start time failed");
            }
        }

    }

    public MissionMode getMode() {
        return mode;
    }

    public long getPhotoTakenCount() {
        return photoTakenCount;
    }

    /**
     * Rounded elapsed seconds, never negative: a start 10 500 ms ago gives round(10.5) = 11.
     */
    public long getTimeLapse() {
        if (startTime <= 0) {
            return -1;
        }
        long ret;
        ret = Math.round(((double) (System.currentTimeMillis() - startTime)) / 1000);
        if (ret <= 0) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Rounded seconds left, floored at 0: totalTime 60000 ms started 15 400 ms ago gives
     * round(44.6) = 45.
     */
    public long getTimeRemaining() {
        if (startTime <= 0) {
            return -1;
        }
        long ret;
        ret = Math.round(((double) (startTime + totalTime - System
                .currentTimeMillis())) / 1000);
        if (ret <= 0) {
            ret = 0;
        }
        return ret;
    }

    /**
     * TIMER counts as running, because only READY is treated as idle.
     */
    public boolean isRunning() {
        return mode != MissionMode.READY;
    }

    public boolean isBulb() {
        return isBulb;
    }

    public void setBulb(boolean isBulb) {
        this.isBulb = isBulb;
    }

    /**
     * A non-null command resets the total time, photo total and bulb flag. null clears only the
     * command and keeps the previous totals.
     */
    public void setMissionCommand(MissionCommand missionCommand) {
        this.missionCommand = missionCommand;
        if (this.missionCommand != null) {
            setTotalTime(this.missionCommand.getMissionTotalTime());
            setPhotoTotalCount(this.missionCommand.s);
            setBulb(this.missionCommand.isBulb());
        }

    }

    public MissionCommand getMissionCommand() {
        return missionCommand;
    }

    /**
     * Acts only in the BEFORE_NOTIFY_ENABLED phase, so notifications enabled during a resume do
     * not resend the command. On a refused write the phase stays -2.
     */
    public void onNotifyEnabled() {
        if (this.missionCommand != null && startTime == BEFORE_NOTIFY_ENABLED) {
            byte[] cmd = this.missionCommand.toBytes();
            Log.v(TAG, "CMD:" + Utils.bytesToHexString(cmd));
            if (!BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00,
                    Protocol.UUID_CHAR_MISSION_COMMAND, cmd)) {
                Log.e(TAG, "write mission mode failed");
            } else {
                startTime = BEFORE_COMMAND_WROTE;
            }
        }
    }

    /**
     * In the shown code s serves as the expected count total, id as the mission type, and a, b and
     * f feed the command bytes and the total time.
     */
    public static class MissionCommand {
        public long a;
        public long b;
        public long f;
        public long s;
        public long c;
        public long id;

        /**
         * c is always 1 here, and valueOf does not read byte 15, so decoded commands carry 1 as
         * well.
         */
        public MissionCommand(long a, long b, long f, long s, long id) {
            this.a = a;
            this.b = b;
            this.f = f;
            this.s = s;
            this.id = id;
            this.c = 1;
        }

        /**
         * Layout of the 16 bytes: a at 0-3, f at 4-7, b at 8-11, s at 12-13, id at 14, c at 15. A
         * negative f is encoded in the bytes only; the command keeps its f.
         */
        public byte[] toBytes() {
            byte[] ret = new byte[16];
            Utils.setBytes(ret, Utils.toBytes(a, 4), 0, 4);
            long f = this.f;
            // 负数时置 0x10000000 位作为符号位
            if (f < 0) {
                // f = -1000 is sent as 1000 | 0x10000000.
                f = (-f) | 0x10000000l;
            }
            Utils.setBytes(ret, Utils.toBytes(f, 4), 4, 4);
            Utils.setBytes(ret, Utils.toBytes(b, 4), 8, 4);
            Utils.setBytes(ret, Utils.toBytes(s, 2), 12, 2);
            ret[14] = (byte) id;
            ret[15] = (byte) c;

            return ret;
        }

        /**
         * Returns null when fewer than 16 bytes are given and ignores any extra bytes. Masking
         * with 0xfffffff recovers the magnitude that toBytes wrote beside the flag bit.
         */
        public static MissionCommand valueOf(byte[] bytes) {
            if (bytes == null || bytes.length < 16) {
                return null;
            }
            long a = Utils.bigEndianBytesToLong(bytes, 0, 4);
            long f = Utils.bigEndianBytesToLong(bytes, 4, 4);
            long b = Utils.bigEndianBytesToLong(bytes, 8, 4);
            long s = Utils.bigEndianBytesToLong(bytes, 12, 2);
            long id = Utils.bigEndianBytesToLong(bytes, 14, 1);
            if ((f & 0x10000000l) != 0) {
                f = f & 0xfffffff;
                f = -f;
            }
            return new MissionCommand(a, b, f, s, id);
        }

        /**
         * Uses s/2 or (s-1)/2 as scm. For a=2000, b=10000, f=1000, s=10: scm=5, giving 10000 +
         * 40000 + 10·1000 = 60000 ms. For a=b=10000, f=0, s=5: scm=2, giving 40000 ms.
         */
        public long getMissionTotalTime() {
            long ret;
            if (s % 2 == 0) {

                long scm = (s / 2);
                ret = scm * a + (scm - 1) * b + (scm - 1) * scm / 2 * f;
            } else {
                long scm = ((s - 1) / 2);
                ret = scm * a + scm * b + (scm - 1) * scm / 2 * f;
            }
            return ret;
        }

        public boolean isBulb() {
            return id == TIMELAPSE_COMMAND_ID_BULB || id == BULB_AUTO_COMMAND_ID;
        }

        @Override
        public String toString() {
            return "MissionCommand{" + "a=" + a + ", b=" + b + ", f=" + f
                    + ", s=" + s + ", id=" + id + ", c=" + c + '}';
        }
    }
}
