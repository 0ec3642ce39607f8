// Stand-in for a Bluetooth LE module (a device that can't be had), written from the app's callers:
// BleManager and FrameManager (the frames), the scans of blelink.bl and the DFU exchange of
// DfuBaseService. It lives on Robolectric's Bluetooth shadows: attach() makes the adapter know its
// address, every GATT the app opens to it is served with its service, each frame written is answered
// from the state below, and pump() delivers its advertisement to the running scans, lets it reboot
// (bootloader, end of update) and runs the DFU service the app starts, idling the main looper.
package fr.welmevio.stubs.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import fr.welmevio.blelink.bl.BleUUID;
import fr.welmevio.blelink.bl.dfu.DfuBaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Simulates one Bluetooth LE module for Robolectric tests. attach() gives the adapter its address
 * and a connection interceptor, and connected() builds a fresh GATT service for each link. Each
 * write that reaches Link goes through written() to answer() or dfu(), and their frames come back
 * as notifications only once the app has enabled them on the notify characteristic. The public
 * fields are the module's state, which those frames read and change under the object's lock. Some
 * commands only set the reboot flag, which pump() acts on later by dropping links and changing the
 * advertisement, so a test must call pump() for reboots, scans and a started DFU service to
 * progress.
 */
public class BleModule {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    private static final int UNUSED = 1440;         // start time or slot bound not in use

    // Identity
    public final int type;                          // 82 BLNR, 34 BLIS, 226 BLIP, 66 BLOL
    public final int clientCode;                    // 3 in this build, 8 for the IP_2 variant
    public final String mac;                        // "C8:B9:61:01:02:A3"
    public int outputs;
    public char hardware = 'B';
    public int[] software;                          // major, minor, build
    public int[] updateSoftware;                    // what an image brings (null: the version stays)
    public byte[] uuid;                             // the module's web id, read with 0xE3
    public String name;
    public boolean install;                         // advertised name ends with "I", else "N"
    public int key = 1234567;                       // security key (24 bits)
    public int rssi = -60;

    // Status
    public boolean on = true;
    public int rainDelay;                           // days, 0 = none
    public boolean sensorOpen;
    public boolean clockFault;
    public int battery = 80;                        // volts x 10
    public int runOutput;                           // 1-based, 0 = none
    public int runProgram;                          // 1-based, 0 = none
    public int remaining;                           // seconds left on the running output
    public int origin;                              // manual origin 1..4, 0 = from the programs
    public boolean misting;                         // BLNR: misting mode, else irrigation
    public int mistingState = 3;                    // 1 on, 2 off, 3 auto
    public int[] lineMode = {3, 3, 3, 3};           // BLOL lines: 1 on, 2 off, 3 auto
    public int[] lineMinutes = new int[4];
    public int faults;                              // bit i: output i+1 in fault
    public Calendar clock;                          // last time set by the app

    /** Configuration as the app's frames carry it: key (write code << 16 | program << 8 | part). */
    public final Map<Integer, byte[]> config = new HashMap<>();

    // Bootloader
    public boolean dfu;
    public byte[] image;                            // last image taken by the DFU exchange
    public boolean gone;                            // out of reach: every new link to it drops at once
    public boolean silent;                          // linked but answers no frame: the app's waits run out
    private int dfuStep;                            // 1 waiting for the size, 2 taking the image
    private int dfuSize;
    private ByteArrayOutputStream dfuData;
    private int reboot;                             // 1 into the bootloader, 2 back to the firmware

    private BluetoothDevice device;
    private final Set<ScanCallback> advertised = new HashSet<>();
    private volatile boolean dfuRunning;
    private int dfuStarts;

    public BleModule(int type, int clientCode, String mac, String name, boolean install) {
        this.type = type;
        this.clientCode = clientCode;
        this.mac = mac;
        this.name = name;
        this.install = install;
        outputs = type == 82 ? 1 : type == 66 ? 4 : 12;
        software = type == 82 ? new int[]{2, 16, 0} : type == 66 ? new int[]{1, 13, 0} : new int[]{5, 1, 4};
        UUID id = UUID.nameUUIDFromBytes(mac.getBytes(StandardCharsets.US_ASCII));
        uuid = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
    }

    public boolean ng() {
        return (type == 226 || type == 34) && software[0] >= 5;
    }

    public boolean v3() {
        return type == 34 && software[0] == 3;
    }

    public String advertisedName() {
        if (dfu) {
            return type == 82 ? "DFU-BL" : type == 34 ? "DFU-BLIS" : type == 226 ? "DFU-BLIP" : "DFU-BLOL";
        }
        return name + (install ? "I" : "N");
    }

    /** Service, READ and WRITE of this type and client code. */
    public UUID[] uuids() {
        BleUUID u = new BleUUID(clientCode);
        switch (type) {
            case 82: return new UUID[]{u.getUUID_BL_NR(), u.getUUID_BL_NR_READ(), u.getUUID_BL_NR_WRITE()};
            case 34: return new UUID[]{u.getUUID_BL_IS(), u.getUUID_BL_IS_READ(), u.getUUID_BL_IS_WRITE()};
            case 226:
                return clientCode == 8 ? new UUID[]{u.getUUID_BL_IP_2(), u.getUUID_BL_IP_2_READ(), u.getUUID_BL_IP_2_WRITE()}
                        : new UUID[]{u.getUUID_BL_IP(), u.getUUID_BL_IP_READ(), u.getUUID_BL_IP_WRITE()};
            default: return new UUID[]{u.getUUID_BL_OL(), u.getUUID_BL_OL_READ(), u.getUUID_BL_OL_WRITE()};
        }
    }

    // ---------------------------------------------------------------- radio

    /** Bluetooth LE on, the module's address known to the adapter; every GATT opened to it is served. */
    public BleModule attach() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(advertisedName());
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        return this;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The advertisement (Complete Local Name, 128-bit service UUID) to every running scan. */
    public void advertise() {
        synchronized (advertised) {
            advertised.clear();
        }
        advertiseToNewScans();
    }

    /**
     * Lets the module and the app run until nothing is left: advertises to scans started since, reboots
     * when asked (bootloader, end of update), runs the DFU service the app started (Robolectric records
     * started services without running them) until it ends, and idles the main looper. Delayed tasks
     * stay for the test to reach (ShadowLooper.idleFor).
     */
    public void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = rebootIfAsked() | startDfuService() | advertiseToNewScans() | dfuRunning;
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 2 : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean advertiseToNewScans() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (device == null || scanner == null) {
            return false;
        }
        boolean sent = false;
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            boolean added;
            synchronized (advertised) {
                added = advertised.add(callback);
            }
            if (added) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime()));
                sent = true;
            }
        }
        return sent;
    }

    private synchronized byte[] advertisement() {
        byte[] n = advertisedName().getBytes(StandardCharsets.UTF_8);
        UUID u = dfu ? BleUUID.UUID_WELMEVIO_DFU : uuids()[0];
        return ByteBuffer.allocate(23 + n.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 1, 6}).put((byte) (n.length + 1)).put((byte) 9).put(n)
                .put((byte) 17).put((byte) 7).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits())
                .array();
    }

    /** Name or mode changed: the device's name follows and the scans hear the new advertisement. */
    private void readvertise() {
        if (device != null) {
            shadowOf(device).setName(advertisedName());
        }
        synchronized (advertised) {
            advertised.clear();
        }
    }

    private boolean rebootIfAsked() {
        synchronized (this) {
            if (reboot == 0) {
                return false;
            }
            dfu = reboot == 1;
            if (!dfu && updateSoftware != null) {
                software = updateSoftware.clone();
            }
            reboot = 0;
            dfuStep = 0;
        }
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt g = shadowOf(gatt);
            if (g.isConnected()) {
                g.notifyDisconnection(mac);
            }
        }
        readvertise();
        return true;
    }

    private boolean startDfuService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = app.peekNextStartedService();
        if (intent == null || intent.getComponent() == null
                || !DfuBaseService.class.getName().equals(intent.getComponent().getClassName())) {
            return false;
        }
        app.getNextStartedService();
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                if (i.getAction().endsWith("ERROR") || i.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0) == -6) {
                    broadcasts.unregisterReceiver(this);
                    dfuRunning = false;
                }
            }
        }, filter);
        dfuRunning = true;
        Robolectric.buildService(DfuBaseService.class, intent).create().startCommand(0, ++dfuStarts);
        return true;
    }

    /** A new GATT to the module: its services, then connected. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt g = shadowOf(gatt);
        if (gone) {                                 // the link fails as out of reach: GATT_ERROR, disconnected
            g.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        Link link = new Link(g.getGattCallback());
        g.setGattCallback(link);
        UUID[] u = dfu ? new UUID[]{BleUUID.UUID_WELMEVIO_DFU, DFU_CONTROL, DFU_PACKET} : uuids();
        BluetoothGattService service = new BluetoothGattService(u[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        link.notifier = new BluetoothGattCharacteristic(u[1], BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (dfu ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0), BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        link.notifier.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(link.notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(u[2], dfu ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                : BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        g.addDiscoverableService(service);
        g.allowCharacteristicNotification(link.notifier);
        g.setRssi(rssi);
        g.notifyConnection(mac);
    }

    /** Stands between the shadow GATT and the app's callback to see each write. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private BluetoothGattCharacteristic notifier;   // READ, or the DFU control point

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            List<byte[]> answers = written(characteristic.getUuid(), value);
            byte[] ccc = notifier.getDescriptor(CCC).getValue();
            if (!Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;                                     // notifications not asked for
            }
            for (byte[] answer : answers) {
                notifier.setValue(answer);
                app.onCharacteristicChanged(gatt, notifier, answer.clone());
            }
        }
    }

    private synchronized List<byte[]> written(UUID characteristic, byte[] value) {
        if (silent) {
            return new ArrayList<byte[]>();
        }
        if (dfu) {
            return dfu(characteristic, value);
        }
        return characteristic.equals(uuids()[2]) ? answer(value) : new ArrayList<byte[]>();
    }

    // ---------------------------------------------------------------- DFU (bootloader)

    private List<byte[]> dfu(UUID characteristic, byte[] v) {
        List<byte[]> out = new ArrayList<>();
        if (DFU_PACKET.equals(characteristic)) {
            if (dfuStep == 1) {
                dfuSize = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
                dfuStep = 0;
                out.add(new byte[]{0x10, 1, 1});
            } else if (dfuStep == 2) {
                dfuData.write(v, 0, v.length);
            }
            return out;
        }
        switch (v[0]) {
            case 1:                                     // start: the size follows on the packet
                dfuStep = 1;
                break;
            case 3:                                     // receive
                dfuStep = 2;
                dfuData = new ByteArrayOutputStream();
                out.add(new byte[]{0x10, 3, 1});
                break;
            case 4:                                     // validate
                dfuStep = 0;
                out.add(new byte[]{0x10, 4, (byte) (dfuData != null && dfuData.size() == dfuSize ? 1 : 6)});
                break;
            case 5:                                     // activate and reset
                image = dfuData.toByteArray();
                reboot = 2;
                out.add(new byte[]{0x10, 5, 1});
                break;
            default:
                out.add(new byte[]{0x10, v[0], 3});     // not supported
                break;
        }
        return out;
    }

    // ---------------------------------------------------------------- frames

    /** The answers to one frame written on WRITE. */
    public synchronized List<byte[]> answer(byte[] q) {
        int c = q[0] & 0xFF;
        List<byte[]> out = new ArrayList<>();
        if (!knows(c)) {
            out.add(error(c, 4));
            return out;
        }
        switch (c) {
            case 0x01:                                                  // identification
                out.add(q[2] == 0 ? old(2, 0, identity(false)) : q[2] == 1 ? old(2, 1, text(name, 15))
                        : old(2, q[2], status(type == 66 ? 9 : type == 34 && (outputs == 9 || outputs == 12) ? 7 : 6)));
                return out;
            case 0x0F:
                if (ng()) {
                    out.add(ng(0x10, 1, identity(true)));
                    out.add(ng(0x10, 0, text(name, 15)));
                } else {
                    out.add(q[2] == 0 ? ng(0x10, 0, identity(false)) : q[2] == 1 ? ng(0x10, 1, cat(text(name, 15),
                            new byte[]{block(0x3F, 0, 0)[0]})) : ng(0x10, 2, status(8)));
                }
                return out;
            case 0xE3:
                out.add(ng(0xE4, uuid[0], Arrays.copyOfRange(uuid, 1, 16)));
                return out;
            case 0xF7:
                out.add(oldGen() ? old(0xF8, 0, bytes(key >> 16, key >> 8, key)) : ng(0xF8, key >> 16, bytes(key >> 8, key)));
                return out;
            case 0x03:                                                  // time
                int t = v3() ? 2 : 3;                                   // V3 frames have no IT byte
                clock = Calendar.getInstance();
                clock.set((q[t] & 0xFF) + 1900, q[t + 1] - 1, q[t + 2], q[t + 3], q[t + 4], q[t + 5]);
                clockFault = false;
                break;
            case 0x0B:                                                  // name
            case 0xF3:                                                  // name, installing
                if (q[1] == 15) {
                    name = string(q, 3, 15);
                } else if (c == 0xF3 && ng()) {
                    name = string(q, 2, 15);
                    config.put(0x3F0000, block(0x3F, 0, 0).clone());
                    config.get(0x3F0000)[0] = q[17];                    // master valve delay
                } else {
                    name = string(q, 2, 16);
                }
                readvertise();
                break;
            case 0xF5:
                install = true;
                readvertise();
                break;
            case 0xF9:                                                  // end of installation, with the key kept
                key = u24(q, oldGen() ? 3 : 2);
                install = false;
                readvertise();
                break;
            case 0xE1:
                key = u24(q, 2);
                break;
            case 0xF1:
                reboot = 1;                                             // once the app has its answer
                break;
            case 0x27:
                misting = q[q.length == 3 ? 2 : 3] == 1;
                break;
            case 0x0D:
            case 0x29:
            case 0x1B:
                out.add(old(c + 1, 0, status(c == 0x0D ? 6 : c == 0x29 ? 7 : 9)));
                return out;
            case 0x05:
            case 0x2B:
                manual(q[3], q[4] & 0xFF, ((q[5] & 0xFF) << 8 | q[6] & 0xFF) * 60);
                out.add(old(c + 1, 0, status(c == 0x05 ? 6 : 7)));
                return out;
            case 0x21:
                mistingState = q[3];
                out.add(old(0x22, 0, status(6)));
                return out;
            case 0x1D:
                for (int n = 0; n < 4; n++) {
                    lineMode[n] = (q[3 + 2 * n] >> 4) & 0x0F;
                    lineMinutes[n] = lineMode[n] == 1 ? (q[3 + 2 * n] & 0x0F) << 8 | q[4 + 2 * n] & 0xFF : 0;
                }
                out.add(old(0x1E, 0, status(9)));
                return out;
            case 0x31:                                                  // NG manual: kind, output or program, seconds
                int kind = q[2] & 0xFF;
                manual(kind == 0x80 ? 1 : kind == 0xC0 ? 2 : kind == 0x11 ? 0x0A : kind == 0x14 ? 0x0B
                        : kind == 0x12 || kind == 0x13 ? 9 : 3, kind == 0xC0 ? q[4] & 0xFF : (q[3] & 0xFF) - 1, u24(q, 4));
                origin = kind == 0x80 || kind == 0xC0 ? origin : kind & 0x0F;
                // fall through: the answer is the status
            case 0x3B:
                if (ng()) {
                    out.addAll(statusNG(c + 1));
                } else {
                    byte[] st = status(8);
                    out.add(ng(c + 1, st[0], Arrays.copyOfRange(st, 1, 8)));
                }
                return out;
            case 0x19:                                                  // output faults
                if ((q.length == 3 ? q[2] : q[3]) == 1) {
                    faults = 0;
                }
                out.add(oldGen() ? old(0x1A, 0, bytes(q[3], faults >> 8, faults)) : ng(0x1A, 0, bytes(faults >> 8, faults)));
                return out;
            case 0x07:                                                  // configuration, old generation
            case 0x11:
            case 0x15:
            case 0x23:
                config.put(c << 16 | q[2], Arrays.copyOfRange(q, 3, 3 + q[1]));
                break;
            case 0x09:
            case 0x13:
            case 0x25:
                out.add(old(c + 1, q[2], block(c - 2, 0, q[2])));
                return out;
            case 0x17:
                out.add(old(0x18, q[3], block(0x15, 0, q[3])));
                return out;
            case 0x2F:                                                  // configuration, NG
            case 0x33:
            case 0x37:
                config.put(c << 16 | (q[3] & 0xFF) << 8 | q[2], Arrays.copyOfRange(q, 4, q.length));
                break;
            case 0x3F:
                config.put(c << 16 | q[2], Arrays.copyOfRange(q, 3, q.length));
                break;
            case 0x41:
                out.add(ng(0x42, 1, block(0x3F, 0, 0)));
                out.add(ng(0x42, 0, block(0x3F, 0, 1)));
                return out;
            case 0x39:
                if (v3()) {
                    out.add(ng(0x3A, q[2], cat(new byte[]{q[3]}, partV3(q[2], q[3]))));
                    return out;
                }
                int it = 12 * 7;
                for (int prg = 0x10; prg < 0x1C; prg++) {
                    out.add(ng(0x3A, --it, cat(new byte[]{(byte) prg}, block(0x2F, prg, 0))));
                    out.add(ng(0x3A, --it, cat(new byte[]{(byte) prg}, block(0x2F, prg, 1))));
                    for (int part = 0; part < 5; part++) {
                        out.add(ng(0x3A, --it, cat(new byte[]{(byte) prg}, block(0x37, prg, part))));
                    }
                }
                return out;
            case 0x35:
                if (v3()) {
                    out.add(ng(0x36, q[2], cat(Arrays.copyOf(block(0x11, 0, 6 + q[2]), 12), new byte[1])));
                    return out;
                }
                for (int o = 0, n = 2 * outputs; o < outputs; o++) {
                    out.add(ng(0x36, --n, cat(new byte[]{(byte) o}, block(0x33, o, 0))));
                    out.add(ng(0x36, --n, cat(new byte[]{(byte) o}, block(0x33, o, 1))));
                }
                return out;
            default:
                out.add(error(c, 4));                                   // unknown command
                return out;
        }
        out.add(oldGen() ? old(c + 1, q.length > 2 ? q[2] : 0, new byte[0]) : ng(c + 1, 0, new byte[0]));
        return out;
    }

    /** Commands a module of this type and generation understands (the rest get error 4). */
    private boolean knows(int c) {
        switch (c) {
            case 0x07: case 0x09: case 0x21: case 0x23: case 0x25: case 0x27:
                return type == 82;
            case 0x15: case 0x17: case 0x1B: case 0x1D:
                return type == 66;
            case 0x11: case 0x13: case 0x19:
                return (type == 34 || type == 226) && (c == 0x19 || !ng());
            case 0x2F: case 0x33: case 0x37: case 0x3F: case 0x41: case 0xE1: case 0xE3:
                return ng();
            case 0x0F: case 0x31: case 0x35: case 0x39: case 0x3B:
                return ng() || v3();
            default:
                return true;
        }
    }

    private boolean oldGen() {
        return !ng() && !v3();
    }

    /**
     * Manual command in the old generation's terms: sub 1 on, 2 off (arg = days of rain delay), 3 stop,
     * 9 run output arg (0-based) for the given seconds, 0x0A test all outputs, 0x0B run program arg.
     */
    private void manual(int sub, int arg, int seconds) {
        if (sub == 1) {
            on = true;
            rainDelay = 0;
            return;
        }
        if (sub == 2) {
            on = false;
            rainDelay = arg;
        }
        origin = sub >= 9 ? 1 : 0;
        runOutput = sub == 9 ? arg + 1 : sub == 0x0A ? 1 : 0;
        runProgram = 0;
        remaining = sub == 9 || sub == 0x0A ? seconds : 0;
        if (sub == 0x0B) {
            runProgram = arg + 1;
            for (int v = outputs - 1; v >= 0; v--) {
                if (seconds(arg, v) > 0) {
                    runOutput = v + 1;
                    remaining = seconds(arg, v);
                }
            }
        }
    }

    /** Watering time of output v (0-based) in program p (0-based), in seconds. */
    private int seconds(int p, int v) {
        if (ng()) {
            return u24(block(0x37, 0x10 | p, 2 + v / 5), (v % 5) * 3);
        }
        byte[] d = type == 82 ? block(0x07, 0, 1) : block(0x11, 0, 6 + v);
        int i = type == 82 ? 10 : 13;
        boolean in = type == 82 ? p == 0 && v == 0 : d[12] == p;
        return in ? ((d[i] & 0xFF) << 8 | d[i + 1] & 0xFF) * 60 : 0;
    }

    /** Old generation status bytes: 6 or 7 (9 or 12 outputs), 8 (V3) or 9 (BLOL). */
    private byte[] status(int len) {
        byte[] s = new byte[len];
        int minutes = (remaining + 59) / 60;
        int d = rainDelay;
        int o = runOutput;
        boolean manual = origin != 0;
        if (len == 9) {
            s[0] = (byte) (clockFault ? 1 : 0);
            for (int n = 0; n < 4; n++) {
                s[1 + 2 * n] = (byte) (lineMode[n] << 4 | (lineMinutes[n] >> 8) & 0x0F);
                s[2 + 2 * n] = (byte) lineMinutes[n];
            }
        } else if (misting) {
            s[0] = (byte) (0x08 | (clockFault ? 0x10 : 0) | mistingState);
            s[4] = (byte) battery;
        } else if (len == 8) {
            s[0] = (byte) ((sensorOpen ? 0x80 : 0) | (on ? 0x40 : 0) | (clockFault ? 0x20 : 0));
            s[1] = (byte) ((manual ? 0x80 : 0) | d & 0x3F);
            s[2] = (byte) battery;
            s[4] = (byte) runProgram;
            s[5] = (byte) o;
            s[6] = (byte) (minutes >> 8);
            s[7] = (byte) minutes;
        } else {
            s[0] = (byte) ((sensorOpen ? 0x80 : 0) | (on ? 0x40 : 0x20) | (clockFault ? 0x10 : 0));
            int man = manual ? 0x20 : 0;
            int[] b = len == 6
                    ? new int[]{man | (o & 7) << 2 | (d >> 4) & 3, (d & 0x0F) << 4 | (minutes >> 8) & 0x0F, minutes, battery, 0}
                    : new int[]{o & 0x0F, man | (d >> 4) & 3, (d & 0x0F) << 4 | (minutes >> 8) & 0x0F, minutes, battery, 0};
            for (int i = 0; i < b.length; i++) {
                s[1 + i] = (byte) b[i];
            }
        }
        return s;
    }

    /** NG status: IT 2 (flags, delay, program, output, battery, outputs 1-2), 1 (3-7), 0 (8-12). */
    private List<byte[]> statusNG(int code) {
        byte[][] f = new byte[3][15];
        f[0][0] = (byte) ((sensorOpen ? 0x80 : 0) | (on ? 0x40 : 0) | (clockFault ? 0x20 : 0) | origin & 0x0F);
        f[0][1] = (byte) (rainDelay & 0x3F);
        f[0][5] = (byte) runProgram;
        f[0][6] = (byte) runOutput;
        f[0][7] = (byte) battery;
        int o = runOutput;
        if (o > 0) {
            byte[] to = f[o <= 2 ? 0 : o <= 7 ? 1 : 2];
            int i = o <= 2 ? 9 + (o - 1) * 3 : (o - (o <= 7 ? 3 : 8)) * 3;
            to[i] = (byte) ((remaining >> 16) & 0x0F);
            to[i + 1] = (byte) (remaining >> 8);
            to[i + 2] = (byte) remaining;
        }
        List<byte[]> out = new ArrayList<>();
        for (int it = 2; it >= 0; it--) {
            out.add(ng(code, it, f[2 - it]));
        }
        return out;
    }

    /** V3 program part k of program p, drawn from the old generation configuration it is written with. */
    private byte[] partV3(int p, int k) {
        byte[] even = p < 3 ? block(0x11, 0, 2 * p) : fresh(0x11, 0);
        byte[] odd = p < 3 ? block(0x11, 0, 2 * p + 1) : fresh(0x11, 1);
        switch (k) {
            case 0:
            case 1:
                return new byte[15];                                    // no program names here
            case 2:
                return Arrays.copyOf(even, 5);
            case 3:
                return cat(Arrays.copyOfRange(even, 9, 15), odd);
            default:
                byte[] d = new byte[k == 4 ? 16 : 8];
                for (int v = k == 4 ? 0 : 8, i = 0; i < d.length; v++, i += 2) {
                    int m = v < outputs ? seconds(p, v) / 60 : 0;
                    d[i] = (byte) (m >> 8);
                    d[i + 1] = (byte) m;
                }
                return d;
        }
    }

    /** Identification: MAC, type, outputs, hardware, software (with build for NG), client code low, high. */
    private byte[] identity(boolean withBuild) {
        ByteBuffer b = ByteBuffer.allocate(withBuild ? 14 : 13);
        for (String part : mac.split(":")) {
            b.put((byte) Integer.parseInt(part, 16));
        }
        b.put((byte) type).put((byte) outputs).put((byte) hardware).put((byte) software[0]).put((byte) software[1]);
        if (withBuild) {
            b.put((byte) software[2]);
        }
        return b.put((byte) clientCode).put((byte) (clientCode >> 8)).array();
    }

    /** What the module holds until the app writes it: times unused, budgets at 100 %. */
    public byte[] block(int code, int program, int part) {
        byte[] b = config.get(code << 16 | program << 8 | part);
        return b != null ? b : fresh(code, part);
    }

    private static byte[] fresh(int code, int k) {
        switch (code) {
            case 0x11:
            case 0x07:
                if (k >= 6 || (code == 0x07 && k == 2)) {
                    return new byte[code == 0x07 ? 12 : 15];            // output: name, program, minutes
                }
                return k % 2 == 0 ? fill(fill(fill(new byte[15], 0, 1, 1, 100), 1, 1, 1, 1), 9, 3, 2, UNUSED)
                        : fill(new byte[code == 0x07 ? 12 : 10], 0, 5, 2, UNUSED);   // budget, cycles; times
            case 0x23:
                return k == 0 ? fill(new byte[12], 8, 2, 2, UNUSED) : fill(new byte[k == 3 ? 4 : 12], 0, k == 3 ? 2 : 6, 2, UNUSED);
            case 0x15:
                byte[] line = new byte[k % 4 == 2 ? 11 : 15];
                for (int slot = 0; k % 4 != 3 && slot < (k % 4 == 2 ? 2 : 3); slot++) {
                    fill(line, 5 * slot, 2, 2, UNUSED);
                }
                return line;
            case 0x37:
                return k == 0 ? fill(fill(new byte[12], 2, 1, 2, 100), 4, 1, 1, 1) : k == 1 ? fill(new byte[16], 0, 8, 2, UNUSED)
                        : new byte[k == 4 ? 6 : 15];
            case 0x3F:
                return k == 0 ? fill(new byte[16], 2, 7, 2, 100) : fill(new byte[15], 0, 5, 2, 100);
            default:
                return new byte[16];                                    // names
        }
    }

    /** Writes count values (two bytes, high first, or one byte when step is 1) from index at, step apart. */
    private static byte[] fill(byte[] b, int at, int count, int step, int value) {
        for (int i = 0; i < count; i++, at += step) {
            if (step == 1) {
                b[at] = (byte) value;
            } else {
                b[at] = (byte) (value >> 8);
                b[at + 1] = (byte) value;
            }
        }
        return b;
    }

    /** Old generation frame: code, data length, IT, data, checksum (16-bit sum, low byte first). */
    private static byte[] old(int code, int it, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) code;
        f[1] = (byte) data.length;
        f[2] = (byte) it;
        System.arraycopy(data, 0, f, 3, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = (byte) (sum >> 8);
        return f;
    }

    /** NG frame: code, length of what follows, IT, data; no checksum. */
    private static byte[] ng(int code, int it, byte[] data) {
        return cat(new byte[]{(byte) code, (byte) (data.length + 1), (byte) it}, data);
    }

    /** {code + 1, 1, 0xF0, error}, with a checksum for the old generation. */
    private byte[] error(int code, int error) {
        if (oldGen()) {
            return old(code + 1, 0xF0, new byte[]{(byte) error});
        }
        byte[] f = ng(code + 1, 0xF0, new byte[]{(byte) error});
        f[1] = 1;
        return f;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] f = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, f, a.length, b.length);
        return f;
    }

    private static byte[] text(String s, int size) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(t, size);
    }

    private static int u24(byte[] b, int i) {
        return (b[i] & 0xFF) << 16 | (b[i + 1] & 0xFF) << 8 | b[i + 2] & 0xFF;
    }

    private static String string(byte[] f, int from, int max) {
        int end = from;
        while (end < f.length && end < from + max && f[end] != 0) {
            end++;
        }
        return new String(f, from, end - from, StandardCharsets.UTF_8);
    }
}
