/*
 * Each test posts GoogleNative.signIn through Web and reads back one reply. A successful reply
 * carries data with name and idToken, and a failed one carries error with a code. Accounts come
 * from Robolectric's shadow AccountManager, so a test that expects a token adds a Google account
 * before calling.
 */
package app.velnotra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** GoogleNative.signIn through the bridge, answered by the sign-in stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GoogleNativePluginTest {
  private Web web;

  @Before
  public void setUp() {
    // Host gap: Robolectric's framework credential service never answers; without it Credential
    // Manager falls back to the manifest's provider, as on a phone that lacks the service.
    ShadowServiceManager.setServiceAvailability("credential", false);
    web = new Web();
  }

  private JSONObject signIn(JSONObject options) throws Exception {
    return web.call("GoogleNative", "signIn", options);
  }

  @Test
  public void signInResolvesTheAccountsIdToken() throws Exception {
    // The account type must be "com.google", because the sign-in provider looks accounts up by
    // that type and uses the first one it finds.
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ada@example.com", "com.google"));
    JSONObject data = signIn(new JSONObject().put("serverClientId", "123-web.apps.googleusercontent.com").put("nonce", "n0nce-7"))
        .getJSONObject("data");
    assertEquals("ada", data.getString("name"));
    // An ID token is three dot-separated base64url parts, and index 1 is the claims JSON; it is
    // decoded here without any signature check.
    JSONObject claims = new JSONObject(new String(Base64.decode(data.getString("idToken").split("\\.")[1], Base64.URL_SAFE)));
    assertEquals("123-web.apps.googleusercontent.com", claims.getString("aud"));
    assertEquals("n0nce-7", claims.getString("nonce"));
    assertEquals("ada@example.com", claims.getString("email"));
  }

  @Test
  public void signInRejectsWithoutClientIdOrAccount() throws Exception {
    // Each test starts with an empty account list. Empty options give code "config", while a
    // client id with no account on the device gives "no_credential".
    assertEquals("config", signIn(new JSONObject()).getJSONObject("error").getString("code"));
    assertEquals("no_credential", signIn(new JSONObject().put("serverClientId", "123-web")).getJSONObject("error").getString("code"));
  }
}
