/*
 * Reads the whole file named by fp into memory as UTF-8 text and shows it in a full-screen
 * WebView. If fp is missing or the read fails in any way, the activity closes at once without
 * showing anything.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.data.UiUtils;

/**
 * Shows an HTML report or a text file of the backup folder. Extra "fp" is a content Uri string (the
 * reports' share Uri) or a plain file path (the backup folder's file menu). The theme is the saved
 * one, which the callers also pass as "thx".
 */
public class ActHtmlViewerCL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(this);
        setContentView(webView);

        String path = getIntent().getStringExtra("fp");
        String page = path == null ? null : readFile(path);
        if (page == null) {
            finish();
            return;
        }
        // Only a .txt ending, in any letter case, gives plain text; content Uris without that
        // ending are rendered as HTML.
        String type = path.toLowerCase().endsWith(".txt") ? "text/plain" : "text/html";
        webView.loadDataWithBaseURL(null, page, type, "utf-8", null);
    }

    /** The file's text, or null when it can't be read. */
    private String readFile(String path) {
        // A content: prefix goes through the content resolver, anything else is opened as a file
        // path; try-with-resources closes either stream.
        try (InputStream in = path.startsWith("content:")
                ? getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(new File(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
