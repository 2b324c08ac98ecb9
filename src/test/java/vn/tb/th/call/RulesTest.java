/*
 * Checks rules of the storage and helper layer without opening any screen: the history cap, accent
 * stripping for search, and the permission check on reading the call log.
 */
package vn.tb.th.call;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import vn.tb.th.call.common.ConvertString;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void historyKeepsOnlyTheNewest500() {
        CallDataBase db = new CallDataBase(RuntimeEnvironment.getApplication());
        // 503 rows, three over the cap; numbers 0 to 502 make the order easy to check.
        for (int i = 0; i < 503; i++) {
            db.insertLogList("No name", String.valueOf(i), "24-01-02", "08:00");
        }
        List<ContactItem> history = db.getLogList();
        assertEquals(500, history.size());
        assertEquals("502", history.get(0).getPhone());
        // Newest first, so rows 0, 1 and 2 were the ones dropped.
        assertEquals("3", history.get(499).getPhone());
        // Counting the table itself shows the surplus rows are deleted, not merely hidden by a
        // query limit.
        assertEquals(500, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "log_list"));
    }

    @Test
    public void searchTextLosesAccentsButKeepsCase() {
        ConvertString convert = new ConvertString();
        // "Đ" becomes "D" as well as the marked vowels, and case is kept.
        assertEquals("Dang Van Duc", convert.ConvertStringImp("Đặng Văn Đức"));
        assertEquals("", convert.ConvertStringImp(null));
    }

    @Test
    public void callLogsNeedThePermission() {
        TestProviders.install();
        TestProviders.callLog.add(new String[]{"Dan", "0911111111"});
        // The provider holds a row, but READ_CALL_LOG was never granted, so the result is empty.
        assertTrue(Utils.getAllCallLogs(RuntimeEnvironment.getApplication(), Utils.SHOW_BLACK_LIST).isEmpty());
    }
}
