/*
 * Runs Android Credential Manager's Sign in with Google flow for the web layer and settles the
 * plugin call once. signIn checks the server client id, builds a request with a single Google
 * option carrying the caller's nonce, and starts an asynchronous credential request on the current
 * activity. The callback either unpacks a Google ID token credential into idToken and name, or
 * rejects with a short code the JS side can branch on: "config", "unexpected", "cancelled",
 * "no_credential" or "failed".
 */
package app.velnotra.android;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * In-app Google sign-in via Android Credential Manager. Resolves the id_token
 * and display name of the chosen account.
 *
 * serverClientId is the server's client id, which Google uses as the audience
 * of the id_token.
 */
@CapacitorPlugin(name = "GoogleNative")
public class GoogleNativePlugin extends Plugin {

    @PluginMethod
    public void signIn(PluginCall call) {
        // An empty string counts as missing. Both reject with code "config" before Credential
        // Manager is touched.
        String serverClientId = call.getString("serverClientId");
        if (serverClientId == null || serverClientId.isEmpty()) {
            call.reject("missing serverClientId", "config");
            return;
        }

        // Nonce from the caller, passed to Credential Manager unchanged.
        GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(serverClientId)
                .setNonce(call.getString("nonce"))
                .build();

        // The request carries only the Google option, so any other credential type that comes back
        // is treated as unexpected in onResult.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleOption)
                .build();

        // The activity anchors the account picker that Credential Manager shows. The context is
        // used only to create the manager and the executor.
        Activity activity = getActivity();
        CredentialManager credentialManager = CredentialManager.create(getContext());

        // A fresh CancellationSignal is passed and not kept, so this request cannot be cancelled
        // from here. Both callbacks run on the main thread through the main executor.
        credentialManager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(getContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        try {
                            Credential cred = result.getCredential();
                            // A Google ID token arrives as a CustomCredential with this type
                            // string. Any other credential rejects with "unexpected".
                            if (cred instanceof CustomCredential
                                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType())) {
                                // createFrom parses the credential's data bundle. If parsing
                                // throws, control goes to the catch below, which rejects with the
                                // same "unexpected" code but a different message.
                                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) cred).getData());
                                JSObject ret = new JSObject();
                                ret.put("idToken", g.getIdToken());
                                ret.put("name", g.getDisplayName());
                                call.resolve(ret);
                            } else {
                                call.reject("unexpected credential", "unexpected");
                            }
                        } catch (Exception e) {
                            call.reject("bad credential", "unexpected");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // The user dismissing the picker maps to "cancelled". Having no usable
                        // Google account maps to "no_credential". Any other failure sends the
                        // exception's simple class name as the message, with code "failed".
                        if (e instanceof GetCredentialCancellationException) {
                            call.reject("cancelled", "cancelled");
                        } else if (e instanceof NoCredentialException) {
                            call.reject("no Google account", "no_credential");
                        } else {
                            call.reject(e.getClass().getSimpleName(), "failed");
                        }
                    }
                }
        );
    }
}
