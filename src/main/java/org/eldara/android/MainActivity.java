package org.eldara.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The main screen: IMS's summary, its status log (newest last) and one Start/Stop button. */
public final class MainActivity extends Activity implements ImsService.Listener {
    private static final String[] PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
    };

    private TextView summary;
    private TextView log;
    private Button button;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        summary = new TextView(this);
        summary.setTextSize(20);
        button = new Button(this);
        button.setOnClickListener(v -> {
            if (ImsService.running())
                ImsService.stop(this);
            else
                ImsService.start(this);
        });
        log = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(log);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(summary);
        root.addView(button);
        root.addView(scroll);
        setContentView(root);

        List<String> missing = new ArrayList<>();
        for (String p : PERMISSIONS)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImsService.listen(this, true);
        refresh();
    }

    @Override
    protected void onStop() {
        ImsService.listen(this, false);
        super.onStop();
    }

    // Status lines come from the service's worker thread.
    @Override
    public void onStatus() {
        runOnUiThread(this::refresh);
    }

    private void refresh() {
        summary.setText(ImsService.summary());
        log.setText(String.join("\n", ImsService.log()));
        button.setText(ImsService.running() ? "Stop" : "Start");
    }
}
