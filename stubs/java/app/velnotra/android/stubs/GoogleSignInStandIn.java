/*
 * Stand-in for Google's sign-in service, which can't be had here. It plugs into Credential
 * Manager where Google's own provider does (the manifest's androidx.credentials.CREDENTIAL_PROVIDER_KEY
 * meta-data) and answers a Sign in with Google request from the device: the first Google account,
 * and an unsigned ID token carrying the request's server client id as audience and its nonce.
 */
package app.velnotra.android.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Unlike the real provider in Google Play services, this one shows no account picker and takes the
 * first Google account. It reports itself available without checking anything. Create and clear
 * throw instead of completing through the callback.
 */
public class GoogleSignInStandIn implements CredentialProvider {

  /** The manifest component that carries the provider's meta-data; it is never started. */
  public static class Holder extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
  }

  private final Context context;

  public GoogleSignInStandIn(Context context) { this.context = context; }

  @Override
  public boolean isAvailableOnDevice() { return true; }

  @Override
  public void onGetCredential(Context ctx, GetCredentialRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    if (signal != null && signal.isCanceled()) {
      executor.execute(() -> callback.onError(new GetCredentialCancellationException("cancelled")));
      return;
    }
    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    if (accounts.length == 0) {
      executor.execute(() -> callback.onError(new NoCredentialException("no Google account on this device")));
      return;
    }
    GetSignInWithGoogleOption option = (GetSignInWithGoogleOption) request.getCredentialOptions().get(0);
    String email = accounts[0].name;
    long now = System.currentTimeMillis() / 1000;
    try {
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
          .put("aud", option.getServerClientId()).put("sub", email).put("email", email)
          .put("nonce", option.getNonce()).put("iat", now).put("exp", now + 3600);
      // Real Google ID tokens are signed; here the header says alg none and the signature part is
      // empty.
      String token = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".";
      GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
          .setId(email).setIdToken(token).setDisplayName(email.split("@")[0]).build();
      executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String base64(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  @Override
  public void onCreateCredential(Context ctx, CreateCredentialRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    throw new UnsupportedOperationException("sign-in only");
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    throw new UnsupportedOperationException("sign-in only");
  }
}
