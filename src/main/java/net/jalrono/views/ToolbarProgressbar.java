/*
 * Compound view holding a toolbar and a progress bar. It recolours, retitles and shows or hides
 * them to match the connection status. All three constructors call init, so both children exist
 * before any update or getter call.
 */
package net.jalrono.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import net.jalrono.connection.Connection;
import net.jalrono.free.App;
import net.jalrono.free.R;

public class ToolbarProgressbar extends FrameLayout {

	private SmoothProgressBar progressBar;
	private Toolbar toolbar;

	public ToolbarProgressbar(Context context) {
		super(context);
		init(context);
	}

	public ToolbarProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ToolbarProgressbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this view as the parent attaches the layout directly under the
		// FrameLayout, which lets the findViewById calls below locate the children.
		LayoutInflater.from(context).inflate(R.layout.toolbar_actionbar, this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressBar = (SmoothProgressBar) findViewById(R.id.connectionProgressBar);
	}

	public void updateProgress(int progress, String connectionStatus) {
		// -1 leaves the current progress unchanged
		if (progress != -1) {
			progressBar.setProgress(progress);
		}
		// The subtitle is set on every call, even when the progress value is skipped.
		toolbar.setSubtitle(connectionStatus);
	}

	public void setConnectionState(Connection.ConnectionStatus connectionStatus) {
		switch (connectionStatus) {
			case CONNECTING:
				toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
				// While connecting, the bar shows real progress only when
				// App.showConnectionProgress is set; otherwise it animates indeterminately.
				progressBar.setIndeterminate(!App.showConnectionProgress);
				progressBar.setVisibility(VISIBLE);
				break;
			case CONNECTED:
				// Replaces any status text that updateProgress set with the connected label.
				toolbar.setSubtitle(R.string.connected);
				toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
				progressBar.setVisibility(GONE);
				break;
			case DISCONNECTING:
				toolbar.setSubtitle(R.string.wait_please);
				toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
				progressBar.setIndeterminate(true);
				progressBar.setVisibility(VISIBLE);
				break;
			// Clears the subtitle. CONNECTING, by contrast, keeps whatever subtitle was last set.
			case DISCONNECTED:
				toolbar.setSubtitle(null);
				toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
				progressBar.setVisibility(GONE);
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}
}
