/*
 * Shows the newest file from a log directory named by an intent extra and offers its text to the
 * system share chooser. readLogFile resolves that directory under the app files directory, picks
 * the most recently modified entry, and returns its text, or a failure string from resources.
 */
package at.prilara.eidappandroid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogActivity extends AppCompatActivity {
    public static final String PARAM_DIRECTORY = "directory";

    private static final Logger log = LoggerFactory.getLogger(LogActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView tvLog = findViewById(R.id.tvLog);

        // The file is read on the UI thread in onCreate, and the share button captures this same
        // string.
        String log = readLogFile(getIntent().getStringExtra(PARAM_DIRECTORY));
        tvLog.setText(log);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, log);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.title_share_menu));
            startActivity(shareIntent);
        });
    }

    private String readLogFile(String directory) {
        try {
            // The extra is appended as a string, so it needs a leading separator: "/logs/binding"
            // gives the binding folder inside the files directory. listFiles returns null when the
            // path is not a readable directory.
            File fileDir = new File(getFilesDir() + directory);
            File logfile = null;
            long newsestLastModified = 0;
            File[] files = fileDir.listFiles();
            if (files == null) {
                throw new IOException("Logfile not found");
            }
            for (File file : files) {
                // The comparison is strictly greater, starting from 0. An entry whose lastModified
                // is 0 is never chosen, and on equal times the first listed wins.
                if (file.lastModified() > newsestLastModified) {
                    logfile = file;
                    newsestLastModified = file.lastModified();

                }
            }
            if (logfile == null) {
                throw new IOException("Logfile not found");
            }

            final StringBuilder stringBuilder = new StringBuilder();
            String input;

            try (
                    FileInputStream inputStream = new FileInputStream(logfile);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {

                while ((input = bufferedReader.readLine()) != null) {
                    // Each line is prefixed with a newline, so the text starts with an empty line
                    // and has no trailing newline; the reader uses the platform default charset.
                    stringBuilder.append("\n").append(input);
                }
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            log.error("readLogFile failed", e);
            return getString(R.string.log_loading_failed);
        }
    }


}
