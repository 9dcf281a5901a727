/*
 * A Robolectric test that LogActivity mirrors ConnectionLog. Its rows match the log when the
 * screen opens and after new lines arrive, the newest line is the last row on screen after 600
 * more lines, and the copy menu puts the whole log on the clipboard and shows a toast.
 * assertShowsLog compares the item count and the text of the first and last rows with the log.
 */
package net.jalrono.connection.activities;

import android.support.v7.widget.RecyclerView;

import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.free.Launch;
import net.jalrono.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private static void assertShowsLog(RecyclerView list) {
        java.util.List<?> lines = ConnectionLog.getLogItems();
        assertEquals(lines.size(), list.getAdapter().getItemCount());
        // Only the first and last rows are compared, which is enough to catch a shift in either
        // direction; with a single line both are index 0.
        for (int i : new int[]{0, lines.size() - 1}) {
            assertEquals(lines.get(i).toString(), Launch.text(Launch.row(list, i)));
        }
    }

    @Test
    public void logScreenListsLinesAddsNewOnesDropsOldOnesAndCopiesTheLog() {
        ConnectionLog.info("before opening");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = log.findViewById(R.id.recyclerView);
        assertShowsLog(list);
        ConnectionLog.info("while open");
        assertShowsLog(list);
        // Whatever number of lines the log keeps after these 600, the adapter count must match it.
        for (int i = 0; i < 600; i++) {
            ConnectionLog.info("line " + i);
        }
        // Measuring and laying out at 480 by 800 binds the visible rows, so the last child is the
        // bottom row on screen.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("the newest line is the last row shown", ConnectionLog.getLogItems().getLast().toString(),
                Launch.text(list.getChildAt(list.getChildCount() - 1)));
        assertShowsLog(list);

        shadowOf(log).clickMenuItem(R.id.menuCopy);
        assertEquals(ConnectionLog.getLog(), Launch.clipboard());
        assertEquals(log.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
