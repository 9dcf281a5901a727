/*
 * Base for screens that need a network: they close when resumed offline and open
 * WaitNetworkActivity when a network-lost event arrives.
 */
package net.jalrono.base.activities;

import net.jalrono.base.utils.NetworkState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseBlockageActivity extends BaseActivity {
	@Override
	protected void onResume() {
		super.onResume();
		if (!NetworkState.isNetworkAvailable(this)) {
			finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NetworkState.NetworkStateChangedEvent event) {
		if (!event.isAvailable) {
			WaitNetworkActivity.startActivity(this);
		}
	}
}
