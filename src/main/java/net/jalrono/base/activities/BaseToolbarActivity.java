/*
 * Base screen that wraps each subclass layout under a toolbar that shows connection state and
 * progress. It fills the bar from ConnectionManager on resume and updates it from connection
 * events. Subclasses override onConnectionStateChanged to react after the bar is updated.
 */
package net.jalrono.base.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.jalrono.base.views.ToolbarProgressbar;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.free.App;
import net.jalrono.free.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseToolbarActivity extends BaseBlockageActivity {
	private ToolbarProgressbar toolbarProgressbar;
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the parent version because this class's own setContentView inflates into
		// R.id.root, which this layout provides.
		super.setContentView(R.layout.activity_base_toolbar);
		toolbarProgressbar = findViewById(R.id.toolbarProgressbar);
		toolbar = toolbarProgressbar.getToolbar();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void setContentView(int layoutResId) {
		// Subclass layouts are added into the root container, so subclasses must call this after
		// this class's onCreate.
		getLayoutInflater().inflate(layoutResId, findViewById(R.id.root));
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnectionManager connectionManager = App.getConnectionManager();
		// Reads the current state so the bar is correct on return, without waiting for the next
		// event.
		toolbarProgressbar.updateConnectionState(connectionManager.getState());
		toolbarProgressbar.updateConnectionProgress(connectionManager.getConnectionProgressPercent(),
				connectionManager.getAdditionalState());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		// Any item other than home is left for other handlers.
		return false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.ConnectionStateChangedEvent event) {
		toolbarProgressbar.updateConnectionState(event.state);
		onConnectionStateChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.ConnectionProgressChangedEvent event) {
		toolbarProgressbar.updateConnectionProgress(event.percent, event.additionalState);
	}

	/**
	 * Empty hook, called after the toolbar shows the new state.
	 */
	protected void onConnectionStateChanged() {
	}
}
