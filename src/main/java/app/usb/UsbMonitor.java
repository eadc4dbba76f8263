/*
 * Tracks a USB accessory or host-mode device through attach, permission and detach, and runs a
 * disk session over it. Construction loads the accepted device and accessory filters, registers
 * both receivers, and builds the connector, signer and handler. A status intent then either starts
 * a session at once or schedules a one-second poll, whose result the handler passes to setState.
 * setState starts a session in the opened or waiting state and otherwise broadcasts the plain
 * status action, while stopSession tears a session down. Most state is static, so all instances
 * share one state byte, flag set, session and context.
 */
package app.usb;

import qualerex.emailpro.com.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;

import device.DeviceDriver;
import device.DeviceState;
import org.xmlpull.v1.XmlPullParser;
import secure.disk.DiskVolume;
import support.utility.NotificationService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Timer;

public final class UsbMonitor {
    /**
     * Bit set that starts at 1. setFlagBits clears the value-1 bit, and the values 2 and 4 record
     * encryption and readiness for the current session. It is reset to 1 on stop and release.
     */
    private static int flags = 1;

    /**
     * Shared by all instances; each construction overwrites it.
     */
    static Context context = null;

    /**
     * Only waiting (2) and opened (4) make setState start a session.
     */
    private static final byte STATE_WAITING = 2;

    private static final byte STATE_STOPPED = 16;
    private static final byte STATE_CLOSED = 1;
    private static final byte STATE_OPENED = 4;
    /**
     * Stays 0 until the first setState. Waiting selects the host-device path and opened the
     * accessory path, both in start and in stop.
     */
    private static byte state = 0;

    /**
     * True while a session is running; it guards startSession and stopSession so that each does
     * its work once per session.
     */
    static boolean registered = false;
    /**
     * Filled from the XML resource by loadFilters. Each usb-device tag adds one entry to the
     * product list and one to the vendor list.
     */
    private static ArrayList productIds = new ArrayList();
    private static ArrayList vendorIds = new ArrayList();
    private static ArrayList accessoryModels = new ArrayList();

    public UsbMonitor(Context ctx, BroadcastReceiver statusReceiver, int size) {
        context = ctx;
        this.statusReceiver = statusReceiver;

        // The lists are static, so they are emptied before loading to avoid duplicates left by an
        // earlier instance.
        productIds.clear();
        vendorIds.clear();
        accessoryModels.clear();

        // Must run before the signer is built, because the signer receives the loaded id arrays.
        // It also registers detachReceiver, which field initialisation has already created.
        loadFilters();

        usbSessionControl = new UsbAccessoryConnector();
        deviceWatcher = new UsbDeviceSigner(context, getVendorIds(), getProductIds(), getAccessoryModels());
        handler = new MonitorHandler(this);

        // status actions are prefixed with the owning context's class name, once
        statusOpenAction = (new StringBuilder(String.valueOf(ctx.getClass().getName()))).append(".").append("com.USBDevice.StatusOpen").toString();
        statusCloseAction = (new StringBuilder(String.valueOf(ctx.getClass().getName()))).append(".").append("com.USBDevice.StatusClose").toString();
        statusAction = (new StringBuilder(String.valueOf(ctx.getClass().getName()))).append(".").append("com.USBDevice.Status").toString();

        // The caller's receiver hears all three prefixed actions; for a context class a.B, the
        // plain one becomes a.B.com.USBDevice.Status.
        IntentFilter intentfilter;
        (intentfilter = new IntentFilter(statusAction)).addAction(statusOpenAction);
        intentfilter.addAction(statusCloseAction);
        context.registerReceiver(statusReceiver, intentfilter);

        // Size of the buffer that startSession allocates each session and hands to the driver.
        bufferSize = size;
    }

    /**
     * Created in startSession and nulled in stopSession; the getters return null when no session
     * is running.
     */
    private static DiskVolume diskVolume;
    private static DeviceDriver deviceDriver;
    private static DeviceState deviceState;

    public static DiskVolume getDiskVolume() {
        return diskVolume;
    }

    public static DeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Created at most once, after a successful mount with the encryption flag set.
     */
    private static NotificationService notificationService;

    public static NotificationService getNotificationService() {
        return notificationService;
    }

    /**
     * Clears the value-1 bit and ORs in the given bits while keeping earlier ones: from 1,
     * setFlagBits(2) gives 2, and a following setFlagBits(4) gives 6.
     */
    private static void setFlagBits(int flag) {
        UsbMonitor.flags &= 0xFFFFFFFE;
        UsbMonitor.flags |= flag;
    }

    /**
     * True only if every bit of flag is set, so hasFlag(2) is true for 6 but false for 4.
     */
    public static boolean hasFlag(byte flag) {
        return (flags & flag) == flag;
    }

    /**
     * The source AFD is accepted only when the device is neither ready nor busy. Any other source
     * must parse as a positive integer, so 3 passes while 0 and abc fail.
     */
    private static boolean isAllowedSource(String source) {

        if (source.equals("AFD")) {
            if (!deviceState.isReady() && !deviceState.isBusy())
                return true;
        } else {
            try {
                if (Integer.valueOf(source).intValue() > 0)
                    return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return false;
    }

    private static final byte FLAG_ENCRYPT = 2;
    private static final byte FLAG_READY = 4;
    private int bufferSize;

    /**
     * If a session state has already been reached, the session starts at once. Otherwise the
     * connector receives the filters and the triggering intent, the signer broadcasts its status,
     * and a poll is scheduled to fire once after one second.
     */
    public final void handleStatusIntent(Intent intent) {
        if (isOpened() || isWaiting()) {
            startSession();
            return;
        }
        if (hasDevices()) {
            usbSessionControl.deviceConfig.productIds = getProductIds();
            usbSessionControl.deviceConfig.vendorIds = getVendorIds();
            if (intent != null) {
                usbSessionControl.deviceConfig.intent = intent;
                usbSessionControl.deviceConfig.action = UsbDeviceSigner.hostAction;
            }
        }
        if (hasAccessories()) {
            usbSessionControl.accessoryConfig.models = getAccessoryModels();
            if (intent != null) {
                usbSessionControl.accessoryConfig.intent = intent;
                usbSessionControl.accessoryConfig.action = UsbDeviceSigner.accessoryAction;
            }
        }
        deviceWatcher.broadcastSignStatus(context);
        // Cancelling the old timer keeps only one poll pending. A cancelled Timer cannot schedule
        // again, so a new one is made.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pollTask = new PollTask(this);
        timer = new Timer();
        timer.schedule(pollTask, 1000L);
    }

    /**
     * Unregistration errors are ignored. Hardware is closed according to the filter kind and the
     * current state, and the instance's references are nulled, so the instance must not be used
     * afterwards.
     */
    public final void release() {
        try {
            context.unregisterReceiver(statusReceiver);
            context.unregisterReceiver(detachReceiver);
        } catch (Exception ex) {
        }
        if (hasAccessories())
            usbSessionControl.closeAccessory();
        if (isWaiting())
            usbSessionControl.releaseDevice();
        flags = 1;
        usbSessionControl = null;
        deviceWatcher = null;
        pollTask = null;
        timer = null;
        handler = null;
        productIds.clear();
        vendorIds.clear();
        accessoryModels.clear();
    }

    /**
     * Walks the filter XML event by event. A usb-accessory tag adds its first attribute as a
     * model, and a usb-device tag adds its first attribute as a vendor id and its second as a
     * product id, so attribute order in the resource matters. A parse error ends the walk silently
     * and keeps whatever was already read.
     */
    private void loadFilters() {
        XmlResourceParser xmlresourceparser = context.getResources().getXml(
                R.xml.usbdevice_filter);
        try {
            do {
                if (xmlresourceparser.getEventType() == XmlPullParser.END_DOCUMENT)
                    break;
                if (xmlresourceparser.getEventType() == XmlPullParser.START_TAG) {
                    String tag = xmlresourceparser.getName();
                    if (tag.equals("usb-accessory"))
                        accessoryModels.add(xmlresourceparser
                                .getAttributeValue(0));
                    if (tag.equals("usb-device")) {
                        productIds.add(xmlresourceparser.getAttributeValue(1));
                        vendorIds.add(xmlresourceparser.getAttributeValue(0));
                    }
                }
                xmlresourceparser.next();
            } while (true);
        } catch (Exception exception) {
        }
        // Detach and sign actions are added only for the filter kinds that were found, so a
        // monitor with only accessory filters never hears host-device broadcasts.
        IntentFilter intentfilter = new IntentFilter("com.USBDevice.SignStatus");
        if (hasDevices()) {
            intentfilter.addAction(UsbDeviceSigner.hostAction);
            intentfilter
                    .addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        }
        if (hasAccessories()) {
            intentfilter.addAction(UsbDeviceSigner.accessoryAction);
            intentfilter
                    .addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        }
        context.registerReceiver(detachReceiver, intentfilter);
    }

    /**
     * Works only when no session is registered. It connects through the path that matches the
     * state and wraps the connection in a new disk volume and driver. It then either rejects the
     * source and stops with state 16, or records the flags, prepares and mounts as needed, tags
     * the signer with the device identity and broadcasts the open action.
     */
    private void startSession() {
        if (!registered) {
            // Set first so that the stopSession call for a rejected source below sees a running
            // session and tears it down.
            registered = true;
            if (isOpened())
                usbSessionControl.openAccessory();
            if (isWaiting())
                usbSessionControl.claimEndpoints();
            diskVolume = new DiskVolume();
            deviceDriver = diskVolume.driver;
            if (isOpened())
                deviceDriver.open(usbSessionControl.getInputStream(),
                        usbSessionControl.getOutputStream());
            if (isWaiting())
                deviceDriver.open(usbSessionControl.getConnection(),
                        usbSessionControl.getReadEndpoint(),
                        usbSessionControl.getWriteEndpoint());
            deviceState = diskVolume.driver.state;
            // A fresh buffer of the constructor's size is made each session; when the device is
            // ready or busy, it is transformed with length 512.
            byte buffer[] = new byte[bufferSize];
            deviceDriver.setBuffer(buffer);
            if (!isAllowedSource(deviceState.getSource())) {
                stopSession(STATE_STOPPED);
            } else {
                // Encryption applies when the device is not secured or still needs initialising.
                if (!deviceState.isSecured() || deviceState.needsInit())
                    setFlagBits(FLAG_ENCRYPT);
                if (deviceState.isReady() || deviceState.isBusy()) {
                    setFlagBits(FLAG_READY);
                    deviceDriver.reset();
                    deviceDriver.transformBuffer(buffer, 512L);
                }
                // mountVolume returns 0 on success; only then is a notification service created,
                // and only if none exists.
                if (hasFlag(FLAG_ENCRYPT) && diskVolume.mountVolume() == 0)
                    try {
                        if (notificationService == null) {
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationService = new NotificationService();
                        }
                    } catch (Exception exception1) {
                    }
                if (hasAccessories())
                    deviceWatcher.setModule(usbSessionControl
                            .getAccessoryModel());
                if (hasDevices()) {
                    deviceWatcher.setVid(usbSessionControl
                            .getVendorIdString());
                    deviceWatcher
                            .setPid(usbSessionControl.getProductIdString());
                }
                broadcastStatus(statusOpenAction);
            }
        }
    }

    /**
     * Tears down only a registered session; otherwise it just records the closed state. The
     * callers shown pass closed (1) or stopped (16), and neither value makes setState start a new
     * session.
     */
    void stopSession(byte state) {
        if (registered) {
            registered = false;
            // Hardware is closed according to the state the session still holds, so this must come
            // before setState, which overwrites that state.
            if (isOpened())
                usbSessionControl.closeAccessory();

            if (isWaiting())
                usbSessionControl.releaseDevice();

            // Neither waiting nor opened, so this broadcasts the plain status action.
            setState(state);
            flags = 1;
            deviceState = null;
            deviceDriver.close();
            deviceDriver = null;
            diskVolume = null;
            if (notificationService != null) {
                try {
                    ((ServerSocket) null).close();
                    ((Thread) null).join();
                } catch (Exception exception5) {
                    exception5.printStackTrace();
                }
                notificationService = null;
            }
            deviceWatcher.resetModule();
            deviceWatcher.resetVid();
            deviceWatcher.resetPid();
            // Only a close, not a stop caused by a rejected source, also sends the close action.
            if (UsbMonitor.state == STATE_CLOSED)
                broadcastStatus(statusCloseAction);
        } else {
            setState(STATE_CLOSED);
        }
    }

    private static void broadcastStatus(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Single entry point for state changes from the handler and stopSession. Waiting or opened
     * starts a session, which does nothing if one is already running; any other state is announced
     * through the status broadcast.
     */
    final void setState(byte state) {
        UsbMonitor.state = state;
        if (isWaiting() || isOpened())
            startSession();
        else
            broadcastStatus(statusAction);
    }

    /**
     * Accessory support needs at least one loaded model, while device support needs both product
     * ids and vendor ids.
     */
    private static boolean hasAccessories() {
        return accessoryModels.size() != 0;
    }

    private static boolean hasDevices() {
        return (productIds.size() != 0 && vendorIds.size() != 0);
    }

    /**
     * Copies the list into an array for the signer and connector; an empty list yields an empty
     * array.
     */
    private static String[] getProductIds() {
        return (String[]) productIds.toArray(new String[productIds.size()]);
    }

    private static String[] getVendorIds() {
        return (String[]) vendorIds.toArray(new String[vendorIds.size()]);
    }

    private static String[] getAccessoryModels() {
        return (String[]) accessoryModels.toArray(
                new String[accessoryModels.size()]);
    }

    public static byte getState() {
        return state;
    }

    private static boolean isOpened() {
        return state == STATE_OPENED;
    }

    private static boolean isWaiting() {
        return state == STATE_WAITING;
    }

    /**
     * Ends the session in the closed state; if a session was running, this sends both the status
     * and the close broadcasts.
     */
    public final void stop() {
        stopSession(STATE_CLOSED);
    }

    public static String getStatusOpenAction() {
        return statusOpenAction;
    }

    public static String getStatusCloseAction() {
        return statusCloseAction;
    }

    public static String getStatusAction() {
        return statusAction;
    }

    /**
     * Unprefixed defaults that the constructor replaces with context-prefixed names; the getters
     * return these until an instance is built.
     */
    private static String statusOpenAction = "com.USBDevice.StatusOpen";
    private static String statusCloseAction = "com.USBDevice.StatusClose";
    private static String statusAction = "com.USBDevice.Status";

    /**
     * Package-private so the handler, poll task and receiver can reach them; release nulls all
     * three.
     */
    UsbAccessoryConnector usbSessionControl;
    UsbDeviceSigner deviceWatcher;
    MonitorHandler handler;

    private BroadcastReceiver statusReceiver;
    /**
     * Initialised before the constructor body runs, so loadFilters can register it.
     */
    private final BroadcastReceiver detachReceiver = new
            UsbDetachReceiver(this);
    private Timer timer;
    private PollTask pollTask;
}
