/*
 * Keeps the session token, its expiry time, a long-lived token and the username in shared
 * preferences, loading them in the constructor and saving them after each change. authorize()
 * renews the session token with the long-lived token if one exists, or registers with a stored
 * device id otherwise. Both requests report to one shared responseListener, which stores the
 * results and posts events. The isLoadingToken flag lets only one request run at a time.
 */
package net.jalrono.auth;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.UUID;

import net.jalrono.api.ResponseListener;
import net.jalrono.base.utils.EventBus;
import net.jalrono.free.App;
import net.jalrono.settings.Preferences;

public class AuthManager {

	public static class RegisterEvent {}
	public static class RegisterUnavailableEvent {}
	public static class BannedEvent {}
	public static class AuthorizedEvent {}

	protected String token;
	protected long tokenDeadTimestamp;

	protected String permanentToken;
	protected String username;
	protected boolean isLoadingToken;

	protected ResponseListener responseListener = new AuthResponseListener() {
		private long getDeadTimestamp(int expiresIn) {
			// Sets expiry one minute early: expiresIn 3600 gives now plus 3,540,000 ms, and any
			// expiresIn below 60 gives a time already past.
			return System.currentTimeMillis() + (expiresIn - 60) * 1000;
		}

		@Override
		public void onTokenRenew(String token, int expiresIn) {
			isLoadingToken = false;
			AuthManager.this.token = token;
			tokenDeadTimestamp = getDeadTimestamp(expiresIn);
			save();
			EventBus.post(new AuthorizedEvent());
		}

		@Override
		public void onTokenRenewFailed(int errorCode) {
			isLoadingToken = false;
			// The flag is cleared first so register() passes its guard; codes other than these
			// three post nothing.
			switch (errorCode) {
				case 533:
				case 543:
					register();
					break;
				case 534:
					EventBus.post(new BannedEvent());
					break;
			}
		}

		@Override
		public void onRegister(String token, int expiresIn, String permanentToken, boolean isNew, String username) {
			isLoadingToken = false;
			AuthManager.this.username = username;
			AuthManager.this.token = token;
			tokenDeadTimestamp = getDeadTimestamp(expiresIn);
			AuthManager.this.permanentToken = permanentToken;
			save();
			// RegisterEvent is posted before AuthorizedEvent, so listeners see registration first.
			EventBus.post(new RegisterEvent());
			EventBus.post(new AuthorizedEvent());
		}

		@Override
		public void onRegisterFailed() {
			isLoadingToken = false;
			EventBus.post(new RegisterUnavailableEvent());
		}
	};

	public AuthManager() {
		load();
		// A saved token that has not expired counts as logged in without a network request.
		if (isAuthorized()) {
			EventBus.post(new AuthorizedEvent());
		}
	}

	public void authorize() {
		if (!TextUtils.isEmpty(permanentToken)) {
			renewToken();
		} else {
			register();
		}
	}

	private void renewToken() {
		// A call made while a request is pending is dropped, not queued.
		if (isLoadingToken) return;
		isLoadingToken = true;
		App.getApi().tokenRenew(permanentToken, responseListener);
	}

	public void register() {
		if (isLoadingToken) return;
		isLoadingToken = true;
		App.getApi().register(getUuid(), responseListener);
	}

	private String getUuid() {
		// The id is created once and saved, so each later registration sends the same value.
		String uuid = Preferences.getString("net.jalrono.token2", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			Preferences.putString("net.jalrono.token2", uuid);
		}
		return uuid;
	}

	public void invalidateToken() {
		token = null;
		tokenDeadTimestamp = 0;
		save();
		renewToken();
	}

	public void banHammer() {
		token = null;
		tokenDeadTimestamp = 0;
		save();
		EventBus.post(new BannedEvent());
	}

	protected void load() {
		SharedPreferences preferences = Preferences.instance();
		token = preferences.getString("net.jalrono.token", null);
		tokenDeadTimestamp = preferences.getLong("net.jalrono.token_death_time", 0);
		permanentToken = preferences.getString("net.jalrono.token1", null);
		username = preferences.getString("net.jalrono.username", null);
	}

	protected void save() {
		SharedPreferences.Editor editor = Preferences.instance().edit();
		editor.putString("net.jalrono.token", token);
		editor.putLong("net.jalrono.token_death_time", tokenDeadTimestamp);
		editor.putString("net.jalrono.token1", permanentToken);
		editor.putString("net.jalrono.username", username);
		editor.apply();
	}

	public boolean isAuthorized() {
		// Needs both a non-empty token and an expiry after the current time.
		return !TextUtils.isEmpty(token) &&
				tokenDeadTimestamp > System.currentTimeMillis();
	}

	@Nullable
	public String getToken() {
		return token;
	}

	@Nullable
	public String getUsername() {
		return username;
	}
}
