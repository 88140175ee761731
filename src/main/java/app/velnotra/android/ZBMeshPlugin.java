/*
 * Runs a phone-to-phone Bluetooth LE link behind the ZBMesh JS plugin. start picks a permission
 * alias by SDK level, and doStart then opens the GATT server, advertises the service and starts a
 * filtered scan. Scan results feed connect, which dials at most MAX_PEERS devices with a
 * per-address retry gap. PeerCb then walks each link through MTU negotiation and service discovery
 * until it is ready. send chunks a string and queues the chunks per ready peer, and pump writes
 * them one at a time, paced by write callbacks. The server callback reassembles incoming chunks by
 * sender and message id and emits "frame" events. State changes go out as "status" events, and
 * stopAll tears everything down.
 */
package app.velnotra.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE GATT link between nearby phones.
 *
 * Each phone runs BOTH a GATT server (exposes a writable "inbox" characteristic)
 * and a scanner, and connects out to nearby peers as a client — so any pair of
 * Android devices forms a link. Frames from JS are split into chunks with a
 * [msgId, index, total] header and written to every connected peer's inbox;
 * incoming chunks are reassembled and emitted as "frame" events.
 */
@CapacitorPlugin(name = "ZBMesh", permissions = {
        @Permission(alias = "bt",
                strings = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}),
        @Permission(alias = "btLegacy", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
})
public class ZBMeshPlugin extends Plugin {

    // Shared GATT UUIDs.
    static final UUID SVC = UUID.fromString("5a420001-0b5e-4c11-9a5e-7a6272617273");
    // INBOX is the only characteristic on the service. The server registers it, and clients look
    // it up by this UUID after discovery.
    static final UUID INBOX = UUID.fromString("5a420002-0b5e-4c11-9a5e-7a6272617273");
    // The limit counts every entry in peers, including links that are still connecting, not only
    // ready ones.
    static final int MAX_PEERS = 7;          // max simultaneous outgoing links
    // Compared against lastTry. Example: a device dialed at t=0 and seen again at t=10s is
    // skipped. If it is seen again at t=15s, it is dialed again.
    static final long RETRY_MS = 15000;      // min gap before re-dialing a device
    // Age is measured from the last chunk received for that message, because t is refreshed on
    // every chunk.
    static final long REASSEMBLY_MS = 30000; // partial messages older than this are dropped
    // Each header byte is read as an unsigned 0–255 value. This caps a message at 255 chunks and
    // allows 256 message ids.
    static final int HDR = 3;                // framing: [msgId, index, total]

    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private BluetoothGattServer server;
    // True only between a successful doStart and stopAll. While it is false, connect ignores scan
    // results.
    private boolean on = false;
    // Holds a non-fatal condition reported in status: advertising unsupported, advertising failed
    // or scan failed. It is cleared at each start.
    private String error = null;
    // Masked to 0–255 so it fits the one-byte msgId header field.
    private int seq = 0; // outbound message id

    // Keyed by device address. Holds outgoing client links from connect until drop or stopAll.
    // Iteration locks the map itself.
    private final Map<String, Peer> peers = Collections.synchronizedMap(new HashMap<String, Peer>());
    private final Map<String, Long> lastTry = Collections.synchronizedMap(new HashMap<String, Long>());
    // Partial incoming messages, keyed "address:msgId", so two senders using the same id never mix
    // their chunks.
    private final Map<String, Parts> inbound = Collections.synchronizedMap(new HashMap<String, Parts>());

    // parts is indexed by chunk index, got counts the filled slots, and t is the time of the last
    // chunk in ms.
    static class Parts { byte[][] parts; int got; long t; }

    // Android 12 (API 31) and later use the nearby-devices permissions. Earlier versions need fine
    // location to scan.
    private String alias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bt" : "btLegacy";
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            doStart(call);
            return;
        }
        // Without "prompt", only report the missing permission instead of asking.
        if (!call.getBoolean("prompt", true)) {
            // Resolves rather than rejects, so the call succeeds with ok false and needsPermission
            // true without showing a system prompt.
            JSObject out = new JSObject(); out.put("ok", false); out.put("needsPermission", true); call.resolve(out); return;
        }
        requestPermissionForAlias(alias(), call, "permsCb");
    }

    @PermissionCallback
    private void permsCb(PluginCall call) {
        // Checked again because the user may have denied the request.
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            doStart(call);
        } else {
            call.reject("Nearby devices permission is needed", "permission");
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    // Synchronized with stopAll so setup and teardown never interleave. If already on, it resolves
    // ok without reopening anything.
    private synchronized void doStart(PluginCall call) {
        BluetoothAdapter a = adapter();
        if (a == null) { call.reject("No Bluetooth on this phone", "unsupported"); return; }
        if (!a.isEnabled()) { call.reject("Bluetooth is off", "bluetooth_off"); return; }
        if (on) { JSObject o = new JSObject(); o.put("ok", true); call.resolve(o); return; }
        try {
            error = null;
            BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);

            // GATT server with one writable inbox
            server = bm.openGattServer(getContext(), serverCb);
            // Nothing has been started yet, so there is nothing to tear down on this path.
            if (server == null) { call.reject("Couldn't open the Bluetooth server", "server"); return; }
            BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            svc.addCharacteristic(new BluetoothGattCharacteristic(INBOX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            // The characteristic has write properties only. Peers can push chunks to it, but
            // nothing can be read or subscribed.
            server.addService(svc);

            // Advertise the service UUID so other phones' scanners find us.
            // Some Android phones can't advertise; scanning still works.
            advertiser = a.getBluetoothLeAdvertiser();
            // A missing advertiser only records the error. This phone can still dial others, but
            // their scanners will not find it.
            if (advertiser != null) {
                AdvertiseSettings settings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .setConnectable(true).setTimeout(0).build();
                AdvertiseData data = new AdvertiseData.Builder()
                        .addServiceUuid(new ParcelUuid(SVC)).setIncludeDeviceName(false).build();
                // A timeout of 0 keeps advertising running until stopAdvertising. Failures arrive
                // later in advCb.
                advertiser.startAdvertising(settings, data, advCb);
            } else error = "advertise_unsupported";

            // Scan for peers advertising our service
            scanner = a.getBluetoothLeScanner();
            // Scanning is required, so the server and advertising already started are torn down
            // before rejecting.
            if (scanner == null) { stopAll(); call.reject("Bluetooth scanning unavailable", "scan"); return; }
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SVC)).build());
            ScanSettings ss = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            // Results delivered before on is set below are discarded by connect. Later sightings
            // of the same device still get through.
            scanner.startScan(filters, ss, scanCb);
            on = true;
            emitStatus();
            JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
        } catch (Throwable t) {
            // Tears down whatever part of the setup was opened before the throw.
            stopAll();
            call.reject(String.valueOf(t.getMessage()), "error");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves even when nothing was running, because stopAll checks each handle for null.
        stopAll(); emitStatus(); call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) { call.resolve(statusObj()); }

    // Sends a frame from JS to every connected peer
    @PluginMethod
    public void send(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) { call.reject("empty", "bad"); return; }
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        List<Peer> targets = new ArrayList<>();
        // Takes a snapshot of ready peers under the map lock, so chunking and writing happen
        // without holding it.
        synchronized (peers) { for (Peer p : peers.values()) if (p.ready) targets.add(p); }
        // One id per send, shared by every peer. Example: after id 255, (255+1)&0xff gives 0.
        int mid; synchronized (this) { mid = (seq = (seq + 1) & 0xff); }
        int sent = 0;
        for (Peer p : targets) {
            // ATT payload is mtu-3; each chunk also carries the HDR-byte header.
            int payload = Math.max(20, p.mtu - 3) - HDR;
            // Ceiling division. Example: 100 bytes at 17 per chunk gives (100+16)/17 = 6 chunks,
            // and the last carries 15 bytes.
            int total = (bytes.length + payload - 1) / payload;
            // Skipped only for this peer and not counted in "peers". At 17 bytes per chunk, any
            // message over 4335 bytes is skipped.
            if (total > 255) continue;

            synchronized (p) {
                // Drop a backlog that has grown too large.
                if (p.q.size() > 2000) p.q.clear();

                // Queue all chunks now; pump() writes them out one at a time.
                for (int i = 0; i < total; i++) {
                    // Every chunk is full except possibly the last, which takes the remainder.
                    int off = i * payload, len = Math.min(payload, bytes.length - off);
                    byte[] pk = new byte[HDR + len];
                    pk[0] = (byte) mid; pk[1] = (byte) i; pk[2] = (byte) total;
                    System.arraycopy(bytes, off, pk, HDR, len);
                    p.q.add(pk);
                }
            }
            // pump returns at once if a write is already in flight, and the new chunks follow
            // through onCharacteristicWrite. The "peers" count means queued, not delivered.
            pump(p); sent++;
        }
        JSObject o = new JSObject(); o.put("peers", sent); call.resolve(o);
    }

    /** Send the next queued packet; the next one goes out from onCharacteristicWrite. */
    private void pump(final Peer p) {
        byte[] pk;
        synchronized (p) {
            // Allows only one write in flight per peer. The flag is set under the peer lock and
            // cleared either by onCharacteristicWrite or by a write that fails to start.
            if (p.writing || !p.ready || p.q.isEmpty()) return;
            pk = p.q.poll();
            p.writing = true;
        }
        boolean ok = true;
        try {
            // API 33 and later pass the bytes directly and return a status code. Older versions
            // set the value on the shared characteristic object and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = p.gatt.writeCharacteristic(p.inbox, pk,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            } else {
                // Default write type means write with response, so each packet gets a write
                // callback, and that callback is what releases the next packet.
                p.inbox.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                p.inbox.setValue(pk);
                ok = p.gatt.writeCharacteristic(p.inbox);
            }
        } catch (Throwable t) { ok = false; }
        // Resetting writing here matters because no write callback will follow. Without it, this
        // peer would stay blocked.
        if (!ok) { // write didn't start; drop what's queued for this peer
            synchronized (p) { p.writing = false; p.q.clear(); }
        }
    }

    private void emitStatus() { notifyListeners("status", statusObj()); }

    // Only ready peers are counted, so links that are still connecting do not appear. error is
    // read once into a local.
    private JSObject statusObj() {
        int n = 0;
        synchronized (peers) { for (Peer p : peers.values()) if (p.ready) n++; }
        JSObject o = new JSObject(); o.put("on", on); o.put("peers", n);
        String err = error;
        if (err != null) o.put("error", err);
        return o;
    }

    // on is cleared first so scan callbacks still in flight stop dialing. Then the scan,
    // advertising, client links and server are shut in turn, and partial reassemblies are
    // discarded.
    private synchronized void stopAll() {
        on = false;
        try { if (scanner != null) scanner.stopScan(scanCb); } catch (Throwable ignore) {}
        try { if (advertiser != null) advertiser.stopAdvertising(advCb); } catch (Throwable ignore) {}
        synchronized (peers) {
            for (Peer p : peers.values()) {
                try { p.gatt.disconnect(); p.gatt.close(); } catch (Throwable ignore) {}
            }
            peers.clear();
        }
        try { if (server != null) server.close(); } catch (Throwable ignore) {}
        server = null; scanner = null; advertiser = null;
        inbound.clear();
    }

    @Override
    protected void handleOnDestroy() { stopAll(); super.handleOnDestroy(); }

    // ---------------------------------------------------------------- client

    private final ScanCallback scanCb = new ScanCallback() {
        // Every sighting re-enters connect, which filters out duplicates. Exceptions are swallowed
        // so the scan callback never throws.
        @Override public void onScanResult(int type, ScanResult r) { try { connect(r.getDevice()); } catch (Throwable ignore) {} }
        @Override public void onBatchScanResults(List<ScanResult> rs) {
            try { for (ScanResult r : rs) connect(r.getDevice()); } catch (Throwable ignore) {}
        }
        // Only recorded and reported. on stays true and existing links are kept.
        @Override public void onScanFailed(int code) { error = "scan_failed_" + code; emitStatus(); }
    };

    private void connect(BluetoothDevice dev) {
        if (!on || dev == null) return;
        String a = dev.getAddress();
        long now = System.currentTimeMillis();
        synchronized (peers) {
            // Runs under the peers lock so the check and the insert happen together. The entry
            // goes in before connectGatt, so a second sighting during dialing is skipped.
            if (peers.containsKey(a) || peers.size() >= MAX_PEERS) return;
            Long last = lastTry.get(a);
            if (last != null && now - last < RETRY_MS) return;
            // Recorded before dialing, even if connectGatt fails, so each address is dialed at
            // most once per RETRY_MS.
            lastTry.put(a, now);
            Peer p = new Peer();
            peers.put(a, p);
            // LE transport
            p.gatt = dev.connectGatt(getContext(), false, new PeerCb(a), BluetoothDevice.TRANSPORT_LE);
            // Frees the slot. lastTry still holds off another attempt for RETRY_MS.
            if (p.gatt == null) peers.remove(a);
        }
    }

    // Wraps each GATT callback in a catch-all, so an exception in the handlers below never
    // propagates out of the system callback.
    private abstract static class SafeGattCallback extends BluetoothGattCallback {
        abstract void safe_onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        abstract void safe_onMtuChanged(BluetoothGatt gatt, int mtu, int status);
        abstract void safe_onServicesDiscovered(BluetoothGatt gatt, int status);
        abstract void safe_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status);
        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { try { safe_onConnectionStateChange(g, s, n); } catch (Throwable ignore) {} }
        @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { try { safe_onMtuChanged(g, m, s); } catch (Throwable ignore) {} }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { try { safe_onServicesDiscovered(g, s); } catch (Throwable ignore) {} }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { try { safe_onCharacteristicWrite(g, c, s); } catch (Throwable ignore) {} }
    }

    private class PeerCb extends SafeGattCallback {
        final String addr;
        PeerCb(String a) { addr = a; }
        @Override void safe_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // If the MTU request cannot be issued, discovery starts right away with mtu still
                // at 23.
                if (!gatt.requestMtu(247)) gatt.discoverServices(); // else continue in onMtuChanged
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Any non-success status also drops the peer, even when the new state is
                // connected.
                drop(addr);
            }
        }
        @Override void safe_onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Peer p = peers.get(addr);
            // A failed negotiation keeps the previous mtu. Discovery proceeds either way.
            if (p != null && status == BluetoothGatt.GATT_SUCCESS) p.mtu = mtu;
            gatt.discoverServices();
        }
        @Override void safe_onServicesDiscovered(BluetoothGatt gatt, int status) {
            Peer p = peers.get(addr);
            BluetoothGattService s = gatt.getService(SVC);
            BluetoothGattCharacteristic ch = s == null ? null : s.getCharacteristic(INBOX);
            // A device without the service or the inbox, or whose entry is already gone, is
            // disconnected and dropped. lastTry then delays any redial.
            if (p == null || ch == null) { try { gatt.disconnect(); } catch (Throwable ignore) {} drop(addr); return; }
            // ready gates both the send target list and pump.
            p.inbox = ch; p.ready = true; emitStatus();
        }
        @Override void safe_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            Peer p = peers.get(addr);
            if (p == null) return;
            // A failed write discards the rest of the queue. Either way, the next pump picks up
            // whatever is queued.
            synchronized (p) { p.writing = false; if (status != BluetoothGatt.GATT_SUCCESS) p.q.clear(); }
            pump(p); // feed the next in-order packet
        }
    }

    // Closes the client link and frees its MAX_PEERS slot. Status is emitted even if the address
    // was already gone.
    private void drop(String addr) {
        Peer p = peers.remove(addr);
        if (p != null) { try { p.gatt.close(); } catch (Throwable ignore) {} }
        emitStatus();
    }

    // ---------------------------------------------------------------- server

    private final BluetoothGattServerCallback serverCb = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic ch, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            try {
                // The write is acknowledged before the value is checked, so a malformed or foreign
                // write still gets GATT_SUCCESS and the sender keeps pumping.
                if (responseNeeded && server != null) {
                    try { server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null); } catch (Throwable ignore) {}
                }
                // offset and preparedWrite are ignored. Each write must carry one whole chunk with
                // its header.
                if (!INBOX.equals(ch.getUuid()) || value == null || value.length < HDR) return;
                int mid = value[0] & 0xff, idx = value[1] & 0xff, tot = value[2] & 0xff;
                // Rejects a total of 0 and any index beyond the total, either of which would
                // misuse the parts array.
                if (tot == 0 || idx >= tot) return;
                String key = device.getAddress() + ":" + mid;
                String full = null;

                long now = System.currentTimeMillis();
                synchronized (inbound) {
                    // reap stale partial reassemblies
                    for (Iterator<Map.Entry<String, Parts>> it = inbound.entrySet().iterator(); it.hasNext(); ) {
                        // Stale entries are reaped only when some chunk arrives. With no traffic,
                        // partial messages stay until stopAll.
                        if (now - it.next().getValue().t > REASSEMBLY_MS) it.remove();
                    }
                    Parts pw = inbound.get(key);
                    // Start over when the chunk count differs, or when chunk 0
                    // arrives again for an id that already has one (the 8-bit
                    // message id has come round again).
                    if (pw == null || pw.parts.length != tot
                            || (idx == 0 && pw.got > 0 && pw.parts[0] != null)) {
                        pw = new Parts();
                        pw.parts = new byte[tot][];
                        inbound.put(key, pw);
                    }
                    pw.t = now;
                    // Duplicate chunks are ignored, so got counts distinct slots, and got == tot
                    // means every slot is filled.
                    if (pw.parts[idx] == null) { byte[] c = new byte[value.length - HDR]; System.arraycopy(value, HDR, c, 0, c.length); pw.parts[idx] = c; pw.got++; }
                    if (pw.got == tot) {
                        int n = 0; for (byte[] c : pw.parts) n += c.length;
                        byte[] all = new byte[n]; int p = 0;
                        for (byte[] c : pw.parts) { System.arraycopy(c, 0, all, p, c.length); p += c.length; }
                        inbound.remove(key);
                        // Bytes are decoded only after all chunks are joined, so a multi-byte
                        // UTF-8 character split across two chunks still decodes intact.
                        full = new String(all, StandardCharsets.UTF_8);
                    }
                }
                // Listeners are notified outside the inbound lock.
                if (full != null) { JSObject o = new JSObject(); o.put("data", full); notifyListeners("frame", o); }
            } catch (Throwable ignore) {}
        }
    };

    private final AdvertiseCallback advCb = new AdvertiseCallback() {
        // Advertising failure is only recorded. Scanning and outgoing links continue.
        @Override public void onStartFailure(int code) { error = "advertise_failed_" + code; emitStatus(); }
    };

    // ---------------------------------------------------------------- peer model

    static class Peer {
        BluetoothGatt gatt;
        BluetoothGattCharacteristic inbox;
        /**
         * Starts at the default ATT MTU of 23 until onMtuChanged reports a larger one.
         */
        int mtu = 23;
        /**
         * ready is set once the inbox is found. writing is true while one packet is in flight.
         */
        boolean ready = false, writing = false;
        final ArrayDeque<byte[]> q = new ArrayDeque<>(); // outbound chunks waiting to be written
    }
}
