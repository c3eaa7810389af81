/*
 * Lists each downloaded issue with the disk space its folder uses and, after a confirmed tap,
 * deletes that issue and rebuilds the list. showIssues fills the parallel lists issueIds and
 * names, which onItemClick indexes by row position. The adapter rows are therefore built in the
 * same order as those lists, and all three are rebuilt together on every refresh. After a delete
 * the fragment raises event 31 through EventController before refreshing.
 */
package com.garrotor.amreader.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PdfPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The downloaded issues with the space each takes; a tap offers to delete one. */
public class ManageStorageFragment extends Fragment implements AdapterView.OnItemClickListener {
    private TextView textView;
    private ListView listView;
    /**
     * Display names in row order; the list is cleared and refilled on each refresh so its
     * positions keep matching issueIds.
     */
    private final List<String> names = new ArrayList<String>();
    /**
     * A copy of the downloaded ids taken on each refresh, so the rows and the tap lookup use the
     * same snapshot.
     */
    private List<String> issueIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ReaderApplication.getResourceId("list_screen", "layout"), container, false);
        textView = (TextView) view.findViewById(ReaderApplication.getResourceId("screen_text", "id"));
        listView = (ListView) view.findViewById(ReaderApplication.getResourceId("screen_list", "id"));
        listView.setOnItemClickListener(this);
        showIssues();
        return view;
    }

    private void showIssues() {
        issueIds = new ArrayList<String>(ReaderApplication.getInstance().getDownloadedIssueIds());
        names.clear();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String issueId : issueIds) {
            Issue issue = ReaderApplication.database.getIssueById(issueId);
            // Falls back to the id when the issue has no database row or no name, so every row has
            // a label.
            names.add(issue != null && issue.getName() != null ? issue.getName() : issueId);
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", names.get(names.size() - 1));
            // The size is the recursive byte total of the issue folder, turned into a readable
            // unit by Formatter.formatFileSize.
            row.put("size", Formatter.formatFileSize(getActivity(), size(new File(PdfPage.getIssueFolder(issueId)))));
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[] { "name", "size" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        // The empty-list message shows only when there are no rows; otherwise the text is cleared.
        textView.setText(issueIds.isEmpty() ? getString(ReaderApplication.getResourceId("noDownloadedIssues", "string")) : "");
    }

    /**
     * Sums file lengths recursively. listFiles returns null for a plain file or a path that is not
     * a readable folder, and that path's own length is used instead, which is 0 for a missing
     * path. Example: a folder with files of 100 and 200 bytes and a subfolder holding 50 bytes
     * gives 350.
     */
    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read now, when the dialog opens, because the lists may be rebuilt before the dialog is
        // answered.
        final String issueId = issueIds.get(position);
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(ReaderApplication.getResourceId("deleteIssueText", "string"), names.get(position)))
                .setNegativeButton(ReaderApplication.getResourceId("CancelText", "string"), null)
                .setPositiveButton(ReaderApplication.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IssueDownloader.deleteIssue(issueId);
                        // The library shows the issue as not downloaded again.
                        EventController.getInstance().handleEvent(31, null, null);
                        // Refreshes after the delete so the removed issue's row and size
                        // disappear.
                        showIssues();
                    }
                }).show();
    }
}
