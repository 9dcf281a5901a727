/*
 * Wraps the app toolbar and a SmoothProgressBar, inflated from one layout into this FrameLayout,
 * and changes them to show the VPN connection state. updateConnectionState sets the subtitle,
 * background colour and bar mode for each state. updateConnectionProgress then fills in the
 * percentage and stage text while a connection is being made. Every constructor runs init, so the
 * toolbar and bar fields are set whichever constructor the layout inflater uses.
 */
package net.jalrono.base.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import net.jalrono.connection.ConnectionManager;
import net.jalrono.free.R;

public class ToolbarProgressbar extends FrameLayout {

    public Toolbar getToolbar() {
        return toolbar;
    }

    private Toolbar toolbar;
    private SmoothProgressBar connectionProgressBar;

    public ToolbarProgressbar(Context context) {
        super(context);
        init(context);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with this view as its parent, so the findViewById calls below
        // search inside it.
        inflater.inflate(R.layout.toolbar_actionbar, this);

        toolbar = findViewById(R.id.toolbar);
        connectionProgressBar = findViewById(R.id.connectionProgressBar);
    }

    public void updateConnectionState(ConnectionManager.State state) {
        switch (state) {
            case DISCONNECTED:
                toolbar.setSubtitle(null);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                connectionProgressBar.setVisibility(GONE);
                break;
            // The subtitle is left as it is here. During connecting, updateConnectionProgress
            // supplies the stage text, and the bar is determinate so it can show those
            // percentages.
            case CONNECTING:
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                connectionProgressBar.setIndeterminate(false);
                connectionProgressBar.setVisibility(VISIBLE);
                break;
            // Disconnecting has no measurable progress, so the bar runs in indeterminate mode with
            // a wait message.
            case DISCONNECTING:
                toolbar.setSubtitle(R.string.wait_please);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                connectionProgressBar.setIndeterminate(true);
                connectionProgressBar.setVisibility(VISIBLE);
                break;
            // Only the connected state switches the background to green. Every other state
            // restores colorPrimary.
            case CONNECTED:
                toolbar.setSubtitle(R.string.connected);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
                connectionProgressBar.setVisibility(GONE);
                break;
        }
    }

    public void updateConnectionProgress(int progress, String state) {
        // -1 means "keep the bar as it is", which matches ConnectionManager's initial progress
        // value. The subtitle is always replaced, even with null.
        if (progress != -1)
            connectionProgressBar.setProgress(progress);

        toolbar.setSubtitle(state);
    }

}
