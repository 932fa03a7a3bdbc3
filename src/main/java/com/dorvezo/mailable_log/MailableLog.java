package com.dorvezo.mailable_log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Mails a log: the text is written to a file in the app's storage and attached, through the
 * FileProvider that R.xml.file_paths describes, to an email offered in a chooser.
 */
public final class MailableLog {

    private MailableLog() {}

    /**
     * Called once a session; clearLogs deletes the log files mailed in earlier sessions.
     */
    public static void init(Context context, boolean clearLogs) {
        if (clearLogs) {
            for (File file : context.getFilesDir().listFiles((dir, name) -> name.endsWith(".log"))) {
                file.delete();
            }
        }
    }

    public static Intent buildEmailIntent(Context context, String address, String subject, String fileName, String text) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".mailable_log.fileprovider", file);

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_STREAM, uri);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(email, context.getString(R.string.send_email_via));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }
}
