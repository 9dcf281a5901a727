/*
 * Callbacks for the result of token renewal and registration, all four implemented by
 * AuthManager's listener.
 */
package net.jalrono.auth;

import net.jalrono.api.ResponseListener;

public interface AuthResponseListener extends ResponseListener {
	void onTokenRenew(String token, int expiresIn);
	void onTokenRenewFailed(int errorCode);
	void onRegister(String token, int expiresIn, String permanentToken, boolean isNew, String username);
	void onRegisterFailed();
}
