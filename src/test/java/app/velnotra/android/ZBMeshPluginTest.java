/*
 * Drives ZBMesh through Web against Robolectric's Bluetooth shadows. Start needs the nearby-device
 * permissions and an enabled adapter, then opens a GATT server with the inbox characteristic,
 * advertises the service UUID and scans for it. Sending is checked through a fake peer found by
 * the scan, whose GATT link the test captures; receiving is checked by feeding write requests
 * straight into the server's shadow. Every chunk carries three header bytes: a first byte equal
 * across one frame, the chunk index, and the chunk count.
 */
package app.velnotra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Start/stop/status, send and receive of ZBMesh, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ZBMeshPluginTest {
  /**
   * One shadow adapter per test; tests switch it on and read its advertiser and scanner shadows.
   */
  private final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
      .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

  private Web web;

  @Before
  public void setUp() {
    web = new Web();
  }

  /**
   * These are the three runtime permissions that scanning, connecting and advertising need on
   * Android 12 and later.
   */
  private static void grantNearbyDevices() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
  }

  /** Starts the mesh with its permissions granted and Bluetooth on. */
  private void start() throws Exception {
    grantNearbyDevices();
    // Without this step, start answers with error code "bluetooth_off", as the first test shows.
    shadowOf(adapter).setEnabled(true);
    assertTrue(web.call("ZBMesh", "start", new JSONObject()).getJSONObject("data").getBoolean("ok"));
  }

  /**
   * Reads a private field of the plugin instance by reflection. T is not checked, so a wrong type
   * only fails where the value is used.
   */
  private <T> T field(String name) {
    return ReflectionHelpers.getField(web.bridge.getPlugin("ZBMesh").getInstance(), name);
  }

  @Test
  public void startOpensServerAdvertisesAndScansUntilStop() throws Exception {
    // Nothing is granted yet and prompt is false, so start reports ok false and needsPermission
    // instead of asking.
    JSONObject data = web.call("ZBMesh", "start", new JSONObject().put("prompt", false)).getJSONObject("data");
    assertFalse(data.getBoolean("ok"));
    assertTrue(data.getBoolean("needsPermission"));
    grantNearbyDevices();
    // Permissions alone are not enough, because the adapter is still off.
    assertEquals("bluetooth_off", web.call("ZBMesh", "start", new JSONObject()).getJSONObject("error").getString("code"));

    start();
    BluetoothGattServer server = field("server");
    BluetoothGattCharacteristic inbox = server.getService(ZBMeshPlugin.SVC).getCharacteristic(ZBMeshPlugin.INBOX);
    // The inbox must accept writes, since peers deliver chunks by writing to it.
    assertTrue((inbox.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
    assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    assertEquals(new ParcelUuid(ZBMeshPlugin.SVC),
        shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0));
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    // The scan is filtered to the mesh service UUID, so only peers advertising that service are
    // reported.
    assertEquals(new ParcelUuid(ZBMeshPlugin.SVC), scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
    assertTrue(web.call("ZBMesh", "status", new JSONObject()).getJSONObject("data").getBoolean("on"));

    web.call("ZBMesh", "stop", new JSONObject());
    // After stop the server is closed, no scan is active, no advertisement is active, and status
    // reports off.
    assertTrue(shadowOf(server).isClosed());
    assertTrue(scanner.getActiveScans().isEmpty());
    assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    assertFalse(web.call("ZBMesh", "status", new JSONObject()).getJSONObject("data").getBoolean("on"));
  }

  @Test
  public void sendWritesEveryChunkInOrderToAReadyPeer() throws Exception {
    start();
    // The status listener is registered before the peer appears, so the event carrying the peer
    // count is captured.
    String status = web.listen("ZBMesh", "status");
    BluetoothGattService peerService = new BluetoothGattService(ZBMeshPlugin.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    peerService.addCharacteristic(new BluetoothGattCharacteristic(ZBMeshPlugin.INBOX,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    List<BluetoothGatt> links = new ArrayList<>();
    // Runs when the plugin connects to the peer. It records the link, offers a service with a
    // writable inbox and reports the connection, so service discovery can find the inbox.
    shadowOf(peer).setGattConnectionInterceptor(gatt -> {
      links.add(gatt);
      shadowOf(gatt).addDiscoverableService(peerService);
      shadowOf(gatt).notifyConnection(peer.getAddress());
    });
    // Every registered scan callback receives a result for the peer, as if its advertisement were
    // heard at -50 dBm.
    for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peer, null, -50, 0));
    }
    assertEquals(1, web.reply(status).getJSONObject("data").getInt("peers"));

    // The host keeps only the latest write, so each is read as its write callback passes.
    List<byte[]> writes = new ArrayList<>();
    // Wraps the plugin's own callback so each written chunk is copied before the plugin reacts and
    // issues the next write.
    BluetoothGattCallback app = shadowOf(links.get(0)).getGattCallback();
    shadowOf(links.get(0)).setGattCallback(new BluetoothGattCallback() {
      @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
        writes.add(shadowOf(g).getLatestWrittenBytes());
        app.onCharacteristicWrite(g, c, s);
      }
    });
    // A 600-byte frame cannot go out in one write, so it must be split; the check below asserts
    // more than one chunk.
    String frame = "x".repeat(600);
    assertEquals(1, web.call("ZBMesh", "send", new JSONObject().put("data", frame)).getJSONObject("data").getInt("peers"));
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (int i = 0; i < writes.size(); i++) {
      byte[] w = writes.get(i);
      // For example, the second of three chunks must start 1, 1, 3.
      assertArrayEquals(new byte[] {1, (byte) i, (byte) writes.size()}, new byte[] {w[0], w[1], w[2]});
      // The payload follows the 3-byte header; joined in write order, the payloads must rebuild
      // the frame exactly.
      joined.write(w, 3, w.length - 3);
    }
    assertTrue(writes.size() > 1);
    assertEquals(frame, joined.toString("UTF-8"));

    // An empty data string is rejected with code "bad".
    assertEquals("bad", web.call("ZBMesh", "send", new JSONObject().put("data", "")).getJSONObject("error").getString("code"));
  }

  @Test
  public void receiveJoinsChunksOutOfOrderIntoAFrame() throws Exception {
    start();
    String frames = web.listen("ZBMesh", "frame");
    BluetoothGattServer server = field("server");
    BluetoothGattCharacteristic inbox = server.getService(ZBMeshPlugin.SVC).getCharacteristic(ZBMeshPlugin.INBOX);
    BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:66");
    // The UTF-8 text is 13 bytes long: "ü" and "ß" take two bytes each and "€" takes three. The
    // cuts give chunks of 3, 7 and 3 bytes, so decoding any chunk alone would break a character.
    byte[] text = "Grüße, €5".getBytes(StandardCharsets.UTF_8);
    // Chunk 1 starts inside the two-byte "ü"; chunk 2 inside the three-byte "€".
    int[] cuts = {0, 3, 10, text.length};
    byte[][] chunks = new byte[3][];
    for (int i = 0; i < 3; i++) {
      // Each chunk is a header of 9, index and count 3, followed by its slice; chunk 1, for
      // example, is 3 + 7 = 10 bytes.
      chunks[i] = new byte[3 + cuts[i + 1] - cuts[i]];
      chunks[i][0] = 9; chunks[i][1] = (byte) i; chunks[i][2] = 3;
      System.arraycopy(text, cuts[i], chunks[i], 3, cuts[i + 1] - cuts[i]);
    }
    // The stray chunk claims index 3 of 3, outside 0..2. The expected frame contains no "x", so
    // the plugin must not place it in the frame.
    byte[] stray = {9, 3, 3, 'x'};
    // The chunks arrive in the order 2, stray, 0, 1, so the frame completes only with the last
    // write and must be assembled by index, not by arrival.
    for (byte[] chunk : new byte[][] {chunks[2], stray, chunks[0], chunks[1]}) {
      // The arguments are request id 1, not a prepared write, response needed, and offset 0.
      shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 1, inbox, false, true, 0, chunk);
    }
    assertEquals("Grüße, €5", web.reply(frames).getJSONObject("data").getString("data"));
  }
}
