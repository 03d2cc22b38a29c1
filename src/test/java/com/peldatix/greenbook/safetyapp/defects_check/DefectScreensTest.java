/*
 * Robolectric tests of the defect report screens. Each test signs in through AppTestBase and opens
 * DefectListActivity from the main screen's popup. It then searches a date range against the
 * server held by the base class, and either checks the filtered list or follows a row's edit
 * button into PreviousDefectActivity. Edits are checked by reading the server's "reports" table
 * once the send button has finished the activity. The helpers run in a fixed order: openList, then
 * search, then a wait for includeList to show, because results arrive asynchronously.
 */
package com.peldatix.greenbook.safetyapp.defects_check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.peldatix.greenbook.safetyapp.AppTestBase;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DefectScreensTest extends AppTestBase {

    /**
     * Signs in, taps prevReportBttn in the popup opened from MainActivity and returns the list
     * screen that tap started, with its date panel showing.
     */
    private DefectListActivity openList(String email, String password) throws Exception {
        return openFromPopup(signIn(email, password), R.id.prevReportBttn, DefectListActivity.class);
    }

    /**
     * Fills both date fields before pressing finishPickBtn and does not wait; callers wait for
     * includeList to become visible before reading results.
     */
    private static void search(DefectListActivity list, String from, String to) {
        ((EditText) list.findViewById(R.id.fromDate)).setText(from);
        ((EditText) list.findViewById(R.id.toDate)).setText(to);
        list.findViewById(R.id.finishPickBtn).performClick();
    }

    /**
     * Packs the ids of filteredList into one decimal number in list order, so one assertEquals
     * checks both which reports are listed and their order. For example, ids 1 then 2 give 1*10+2
     * = 12, and an empty list gives 0. The digits only stay apart while every id is a single
     * digit.
     */
    private static int noteIds(DefectListActivity list) {
        int ids = 0;
        for (DefectModel item : list.filteredList) {
            ids = ids * 10 + item.getId();
        }
        return ids;
    }

    private PreviousDefectActivity openReportOne(String email, String password) throws Exception {
        DefectListActivity list = openList(email, password);
        // This is the range the list test uses, where only report 1 passes the default filter,
        // hence the wait for exactly one row.
        search(list, "2026-11-01", "2026-12-31");
        waitFor(() -> list.findViewById(R.id.includeList).getVisibility() == View.VISIBLE);
        waitFor(() -> list.recyclerView.getChildCount() == 1);
        // The edit button inside the only row starts the edit screen, which follow then picks up.
        list.recyclerView.getChildAt(0).findViewById(R.id.editBtn).performClick();
        PreviousDefectActivity edit = follow(list, PreviousDefectActivity.class);
        waitFor(() -> true);
        return edit;
    }

    @Test
    public void dateRangeListsTheOpenReportsOfTheSiteAndTheSpinnerPicksOneStatus() throws Exception {
        DefectListActivity list = openList("inspector@example.com", "inspect123");
        search(list, "2026-11-01", "2026-12-31");
        waitFor(() -> list.findViewById(R.id.includeList).getVisibility() == View.VISIBLE);
        // Reports 1, 2 and 3 of North Site are in range and not removed; "open" leaves out 3 and 6.
        assertEquals(1, noteIds(list));
        ((CheckBox) list.findViewById(R.id.checkBox2)).setChecked(false);
        // Unchecking checkBox2 exposes the status spinner. Each selection narrows the list to one
        // status: position 2 leaves report 2 and position 4 leaves report 3.
        Spinner statuses = list.findViewById(R.id.statusSpinner);
        assertEquals(View.VISIBLE, statuses.getVisibility());
        statuses.setSelection(2);
        // The list is refiltered after the selection event, so the check polls instead of
        // asserting at once.
        waitFor(() -> noteIds(list) == 2);
        statuses.setSelection(4);
        waitFor(() -> noteIds(list) == 3);
    }

    @Test
    public void emptyDateGivesAMessageAndSendsNothing() throws Exception {
        DefectListActivity list = openList("inspector@example.com", "inspect123");
        ((EditText) list.findViewById(R.id.toDate)).setText("2026-12-31");
        // Only the "to" date is set, so the click must stop at validation with a toast.
        list.findViewById(R.id.finishPickBtn).performClick();
        assertEquals("יש לבחור תאריך", ShadowToast.getTextOfLatestToast());
        ((EditText) list.findViewById(R.id.fromDate)).setText("2026-11-01");
        ((EditText) list.findViewById(R.id.toDate)).setText("");
        // The reverse case, "from" set and "to" emptied, gives the same toast.
        list.findViewById(R.id.finishPickBtn).performClick();
        assertEquals("יש לבחור תאריך", ShadowToast.getTextOfLatestToast());
        // After both refusals the date panel is still shown and the list never appeared, so no
        // search took place.
        assertEquals(View.VISIBLE, list.findViewById(R.id.includeDate).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.includeList).getVisibility());

        // A refused search brings the dates back.
        new PreferencesHelper(list).setUserToken("expired");
        // With the stored token replaced by "expired", the server's token check fails and the
        // search is answered with an error.
        search(list, "2026-11-01", "2026-12-31");
        // The date panel hides as soon as the search is sent, before any answer, and reappears
        // only once the refusal comes back; the list stays hidden throughout.
        assertEquals(View.GONE, list.findViewById(R.id.includeDate).getVisibility());
        waitFor(() -> list.findViewById(R.id.includeDate).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.includeList).getVisibility());
    }

    @Test
    public void editShowsTheReportAndSendUpdatesTheSameReport() throws Exception {
        // A report without an essence still keeps its creation date through the edit.
        server.table("reports").getJSONObject(0).remove("essence");
        PreviousDefectActivity edit = openReportOne("inspector@example.com", "inspect123");
        // The edit screen is filled from report 1: its subject, hazard variant and status
        // spinners, and its note.
        assertEquals("Electrical", ((Spinner) edit.findViewById(R.id.SubjectSpinner)).getSelectedItem().toString());
        assertEquals("Open panel", ((Spinner) edit.findViewById(R.id.hvsSpinner)).getSelectedItem().toString());
        assertEquals("Open", ((Spinner) edit.findViewById(R.id.StatusSpinner)).getSelectedItem().toString());
        assertEquals("Loose cable", ((EditText) edit.findViewById(R.id.description)).getText().toString());

        ((Spinner) edit.findViewById(R.id.StatusSpinner)).setSelection(2);
        ((EditText) edit.findViewById(R.id.description)).setText("Cable tied");
        waitFor(() -> true);
        // Sending finishes the activity, which is what the wait keys on before the server table is
        // read.
        edit.findViewById(R.id.reportBttn).performClick();
        waitFor(edit::isFinishing);
        // The server replaces the whole row with what the app sends, so unchanged fields such as
        // hv_id, hazard_id and date_created survive only if the app sends them back. The row keeps
        // id 1 and the table keeps its 6 rows, so report 1 was updated rather than a report added.
        // Status position 2 is stored as 3.
        JSONObject stored = server.table("reports").getJSONObject(0);
        assertEquals(1, stored.getInt("id"));
        assertEquals(6, server.tableLength("reports"));
        assertEquals(3, stored.getInt("status"));
        assertEquals(2, stored.getInt("hv_id"));
        assertEquals(1, stored.getInt("hazard_id"));
        assertEquals("Cable tied", stored.getString("note"));
        assertEquals("2026.12.01 09:00:00", stored.getString("date_created"));
    }

    @Test
    public void roleThreeMayChangeOnlyTheStatus() throws Exception {
        // The manager account gets the edit screen with fvCL hidden and the subject spinner
        // disabled; only the status is changed here.
        PreviousDefectActivity edit = openReportOne("manager@example.com", "manage123");
        assertEquals(View.GONE, edit.findViewById(R.id.fvCL).getVisibility());
        assertFalse(edit.findViewById(R.id.SubjectSpinner).isEnabled());
        ((Spinner) edit.findViewById(R.id.StatusSpinner)).setSelection(1);
        waitFor(() -> true);
        edit.findViewById(R.id.reportBttn).performClick();
        waitFor(edit::isFinishing);
        // Status position 1 is stored as 2, while hv_id and the note keep report 1's values, which
        // the server has only because the app resent them.
        JSONObject stored = server.table("reports").getJSONObject(0);
        assertEquals(2, stored.getInt("status"));
        assertEquals(2, stored.getInt("hv_id"));
        assertEquals("Loose cable", stored.getString("note"));
    }
}
