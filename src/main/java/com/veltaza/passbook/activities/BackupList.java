/*
 * Manages the backup screen and its round trips to other components. onCreate wires the buttons
 * and the row click and fills the list once; onStart registers the screen as LogicDropbox's backup
 * sync listener and starts a sync when one is allowed, and onSyncDataFinish refills the list
 * afterwards. A row opens a menu whose choices lead to a confirm dialog, a send, or a folder
 * picker. Each picker result comes back through onActivityResult, which tells the three requests
 * apart by request code; exportBackup carries the chosen row's name across the single-backup
 * export round trip.
 */
package com.veltaza.passbook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicBackup;
import com.veltaza.passbook.R;
import com.veltaza.passbook.sync.LogicDropbox;
import com.veltaza.passbook.sync.SyncStatusListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Backup files of LogicBackup.getBackupsPath, newest first. A tap on a row offers restore, delete,
 * send and export of that backup; the buttons create a backup, export all and import.
 */
public class BackupList extends BaseActivity implements View.OnClickListener, SyncStatusListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which folder picker returned.
     */
    final int RequestExportOne = 1, RequestExportAll = 2, RequestImport = 3;

    ListView lv_backups;
    Button b_add, b_export, b_import;
    /**
     * Holds the names in the order shown; a row click indexes into it, so refreshList swaps this
     * list and the adapter together.
     */
    ArrayList<String> backups = new ArrayList<String>();
    /**
     * The backup picked for single export, set just before its folder picker opens and read when
     * RequestExportOne returns.
     */
    String exportBackup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPortrateOrientationIfNeed();

        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.backup_list);

        lv_backups = (ListView) findViewById(R.id.lv_backup_list);
        b_add = (Button) findViewById(R.id.button_backup_list_add);
        b_export = (Button) findViewById(R.id.button_backup_list_export);
        b_import = (Button) findViewById(R.id.button_backup_list_import);

        // NewProfile opens this screen with allowAddBackup=false: there is no data to back up yet.
        if (!getIntent().getBooleanExtra("allowAddBackup", true)) {
            b_add.setVisibility(View.GONE);
        }

        b_add.setOnClickListener(this);
        b_export.setOnClickListener(this);
        b_import.setOnClickListener(this);

        lv_backups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so it names the tapped
                // backup.
                showBackupMenu(backups.get(position));
            }
        });

        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and cleared in onStop, so sync callbacks reach only a started screen.
        LogicDropbox.backupSyncStatusListener = this;
        syncBackupsIfOn();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared only when it still points at this screen, so a newer screen's registration is
        // kept.
        if (LogicDropbox.backupSyncStatusListener == this) {
            LogicDropbox.backupSyncStatusListener = null;
        }
    }

    private void syncBackupsIfOn() {
        // Both checks must pass: a connected account and backup sync switched on.
        if (LogicDropbox.getState(this) == LogicDropbox.STATE_CONNECTED && LogicDropbox.isSyncBackupsOn(this)) {
            LogicDropbox.syncBackups(getApplicationContext());
        }
    }

    private void refreshList() {
        // Only names ending in ".db" count as backups.
        String[] files = new File(LogicBackup.getBackupsPath(this)).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".db");
            }
        });
        // File.list returns null when the folder is missing or unreadable; that gives an empty
        // list.
        backups = new ArrayList<String>(files == null ? new ArrayList<String>() : Arrays.asList(files));
        // Names are times ("yyyy-MM-dd_HH-mm.db", then "(2)", "(3)"... within one minute), so the
        // newest is the greatest key.
        Collections.sort(backups, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // b is compared to a, so the order is descending: the greatest key, the newest
                // backup, comes first.
                return sortKey(b).compareTo(sortKey(a));
            }
        });
        lv_backups.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, backups));
    }

    /**
     * Strips the ".db" that the filter guarantees, then turns a "(n)" suffix into a six-digit
     * number; "X.db" gives "X000001" and "X(2).db" gives "X000002", so the second sorts as newer.
     */
    private static String sortKey(String name) {
        String base = name.substring(0, name.length() - 3);
        int n = 1;
        int p = base.lastIndexOf('(');
        // p > 0 keeps a name that starts with '(' whole.
        if (p > 0 && base.endsWith(")")) {
            try {
                // A non-numeric suffix throws here, and base and n stay unchanged, so the name
                // sorts as it is.
                n = Integer.parseInt(base.substring(p + 1, base.length() - 1));
                base = base.substring(0, p);
            } catch (NumberFormatException e) {
            }
        }
        // Zero padding keeps numeric order in string comparison: "(10)" gives 000010, which sorts
        // after 000009.
        return base + String.format(Locale.US, "%06d", n);
    }

    @Override
    public void onClick(View v) {
        if (v == b_add) {
            // On success the list is reread and, when sync is on, the new file is uploaded.
            if (LogicBackup.createBackup(this)) {
                Toast.makeText(this, R.string.toast_backup_created, Toast.LENGTH_SHORT).show();
                refreshList();
                syncBackupsIfOn();
            } else {
                Toast.makeText(this, R.string.toast_backup_create_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (v == b_export) {
            // The folder picker returns a tree Uri, which onActivityResult wraps as a
            // DocumentFile.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RequestExportAll);
        } else if (v == b_import) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RequestImport);
        }
    }

    private void showBackupMenu(final String backup) {
        // The order here must match the indices 0 to 3 tested in the click handler below.
        String items[] = new String[]{getString(R.string.menu_backup_restore), getString(R.string.menu_delete),
                getString(R.string.menu_backup_send), getString(R.string.menu_backup_export)};

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(backup);
        adb.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) confirmRestore(backup);
                else if (item == 1) confirmDelete(backup);
                else if (item == 2) LogicBackup.sendBackupToEmail(BackupList.this, logger, backup);
                else if (item == 3) {
                    exportBackup = backup;
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RequestExportOne);
                }
            }
        });
        adb.create().show();
    }

    private void confirmRestore(final String backup) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_recover_backup)
                .setMessage(R.string.dialog_backup_restore)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restore(backup);
                    }
                })
                .setNegativeButton(R.string.button_no, null).show();
    }

    private void restore(String backup) {
        // The open database is closed before recoverBackup runs, and the profile is loaded again
        // only when the result is 0.
        Logic.closeDB();
        int result = LogicBackup.recoverBackup(this, backup);
        // Result 0 means restored, 1 means the file was not found, and any other value means the
        // restore failed.
        if (result == 0) {
            LogUtils.backup_restored(logger);
            // NewProfile and Login read data.profile, so it must be the restored one.
            Logic.loadProfile(this);
            Toast.makeText(this, R.string.toast_backup_restored, Toast.LENGTH_SHORT).show();
        } else if (result == 1) {
            Toast.makeText(this, R.string.toast_backup_not_found, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.toast_backup_restore_failed, Toast.LENGTH_SHORT).show();
        }
        refreshList();
    }

    private void confirmDelete(final String backup) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_delete)
                .setMessage(R.string.dialog_backup_delete)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The local file goes first, then the list is reread from the folder.
                        new File(LogicBackup.getBackupsPath(BackupList.this) + backup).delete();
                        // Recorded so that backup sync does not bring the file back.
                        LogicDropbox.backupWasDeleted(BackupList.this, backup);
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.button_no, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled picker, or one that returns no Uri, does nothing.
        if (resultCode != RESULT_OK || intent == null || intent.getData() == null) {
            return;
        }
        DocumentFile dir = DocumentFile.fromTreeUri(this, intent.getData());
        if (requestCode == RequestExportOne) {
            // Uses the name stored by the row menu before the picker opened.
            boolean ok = LogicBackup.exportFileToSDCard(this, logger, dir, exportBackup);
            Toast.makeText(this, ok ? R.string.toast_backup_exported : R.string.toast_backup_export_failed, Toast.LENGTH_SHORT).show();
        } else if (requestCode == RequestExportAll) {
            boolean ok = LogicBackup.exportToSDCard(this, logger, dir);
            Toast.makeText(this, ok ? R.string.toast_backup_exported : R.string.toast_backup_export_failed, Toast.LENGTH_SHORT).show();
        } else if (requestCode == RequestImport) {
            boolean ok = LogicBackup.importFromSDCard(this, logger, dir);
            Toast.makeText(this, ok ? R.string.toast_backup_imported : R.string.toast_backup_import_failed, Toast.LENGTH_SHORT).show();
            // Only import adds files to the backup folder, so only it rereads the list.
            refreshList();
        }
    }

    @Override
    public void onSyncDataFinish() {
        // runOnUiThread posts the refresh to the main thread, where views must be changed, or runs
        // it at once when already there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    /**
     * Progress is not shown here; only the finish event matters.
     */
    @Override
    public void onSyncDataCompletionPercent(int percent) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
