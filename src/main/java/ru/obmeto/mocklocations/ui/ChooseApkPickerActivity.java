/*
 * Lets the user walk through folders and return one file. showFolder rebuilds two parallel lists
 * for a folder: entries holds the File objects and names holds the row texts, so a clicked row's
 * position indexes the File directly. A folder click calls showFolder again, and a file click
 * returns the file and finishes.
 */
package ru.obmeto.mocklocations.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import text.TextMatcher;

/**
 * The file list of nb/FilePicker below Android 10: starts in "nononsense.intent.START_PATH" and
 * shows the parent, the folders and the files whose names end with the "filter" extension (".*"
 * shows all); a folder opens, a file is returned as a file Uri.
 */
public class ChooseApkPickerActivity extends ListActivity {
    private final ArrayList<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // File(String) throws NullPointerException when the start-path extra is absent.
        showFolder(new File(getIntent().getStringExtra("nononsense.intent.START_PATH")));
    }

    private void showFolder(File folder) {
        String filter = getIntent().getStringExtra("filter");
        entries.clear();
        ArrayList<String> names = new ArrayList<>();
        // A root folder has no parent, so it gets no .. row.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles returns null for an unreadable path or a non-folder; then only the .. row
        // remains.
        File[] children = folder.listFiles();
        if (children != null) {
            // File ordering compares paths, so folders and files are mixed in one name order.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() || filter == null || filter.equals(".*") || TextMatcher.matches(child.getName(), filter)) {
                    entries.add(child);
                    names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                }
            }
        }
        setTitle(folder.getPath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File picked = entries.get(position);
        if (picked.isDirectory()) {
            showFolder(picked);
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        finish();
    }
}
