/*
 * Shows the connection log as a scrolling list and keeps it current. Each onResume reloads every
 * entry from ConnectionLog into a LogAdapter and jumps to the newest one. While the screen is
 * live, EventBus add and remove events change single rows on the main thread, so the whole list is
 * not rebuilt. The menu copies the full log text to the clipboard and shows a toast with the
 * outcome.
 */
package net.jalrono.connection.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Clipboard;
import net.jalrono.connection.adapters.LogAdapter;
import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.free.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogActivity extends BaseToolbarActivity {
	private RecyclerView recyclerView;
	private LogAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		recyclerView = findViewById(R.id.recyclerView);

		adapter = new LogAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// With no item animator, rows appear, vanish and rebind without animation, which matters
		// when entries arrive quickly.
		recyclerView.setItemAnimator(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The reload runs on every resume, not only on create, so entries logged while the screen
		// was in the background appear on return.
		update();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menuCopy:
				// The clip is labeled with the connection_log string, and its text is
				// ConnectionLog.getLog() rather than the adapter rows; the boolean result picks a
				// short success toast or a long failure toast.
				if (Clipboard.setText(this, getString(R.string.connection_log), ConnectionLog.getLog())) {
					Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.failed_to_copy_to_clipboard, Toast.LENGTH_LONG).show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, LogActivity.class);
		context.startActivity(intent);
	}

	private void update() {
		adapter.setItems(ConnectionLog.getLogItems());
		recyclerView.scrollToPosition(adapter.getItemCount() - 1);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionLog.LogItemRemovedEvent event) {
		adapter.removeItem(event.logItem);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionLog.LogItemAddedEvent event) {
		adapter.addItem(event.logItem);
		// Every added entry scrolls the list to the end, so the newest line stays in view even if
		// the user had scrolled up.
		recyclerView.scrollToPosition(adapter.getItemCount() - 1);
	}

}
