package com.evtavio.updater;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtavio.updater.API.AppUpdates;
import com.evtavio.updater.API.AppUpdatesListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the system apps that the last app check found with a newer server version. While it is
 * in the foreground it listens for new checks, so the list updates live.
 */
public class AppShelf extends AppCompatActivity implements AppUpdatesListener {

    public static final String UP_TO_DATE_MESSAGE = "All system apps are up to date.";
    public static final String NOT_CHECKED_MESSAGE = "System apps have not been checked yet.";

    private TextView AppShelfList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appshelf);

        AppShelfList = findViewById(R.id.AppShelfList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the stored list directly, because a check finished while paused arrives with no
        // listener registered.
        showAppUpdates();
        AppUpdates.addListener(this);
    }

    @Override
    protected void onPause() {
        AppUpdates.removeListener(this);
        super.onPause();
    }

    @Override
    public void newAppUpdates(int newAppUpdatesNumber) {
        // View changes are posted to the main looper, so this callback may be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(this::showAppUpdates);
    }

    /**
     * One line per app as "package: installed -> server", or the up-to-date message when the list
     * is empty, or the not-checked message until a check has finished.
     */
    private void showAppUpdates() {
        if (AppShelfList == null) return;
        List<String[]> updates = new ArrayList<>(AppUpdates.APP_UPDATES);
        if (!AppUpdates.APP_UPDATES_CHECKED) {
            AppShelfList.setText(NOT_CHECKED_MESSAGE);
        } else if (updates.isEmpty()) {
            AppShelfList.setText(UP_TO_DATE_MESSAGE);
        } else {
            StringBuilder text = new StringBuilder();
            for (String[] app : updates) {
                if (text.length() > 0) text.append("\n");
                text.append(app[0]).append(": ").append(app[1]).append(" -> ").append(app[2]);
            }
            AppShelfList.setText(text.toString());
        }
    }
}
