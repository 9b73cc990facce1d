/*
 * Shows the text passed in the "tx" extra and highlights every case-insensitive occurrence of the
 * typed pattern, searching again on each edit. search colours the matches, counts the lines of the
 * laid-out text that contain the pattern, and jumps to the first of them. The arrow buttons then
 * move between those lines through navigate, which scrolls to the chosen one.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.data.UiUtils;

public class SearchTextAct extends Activity {
    private int lastSearchIndex;
    private String text;
    /**
     * Index into matchLines; -1 means no line is chosen yet. Every search resets it.
     */
    private int currentMatch;
    private boolean searchEnabled;
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyActivityTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_text_act);

        searchEnabled = false;
        lastSearchIndex = 0;
        currentMatch = -1;

        ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_search));
        text = getIntent().getStringExtra("tx");
        ((TextView) findViewById(R.id.main_text_tv)).setText(text);
        ((TextView) findViewById(R.id.match_cnt_tv)).setText("0");

        ((EditText) findViewById(R.id.pattern_etv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                search();
            }
        });

        ((ImageView) findViewById(R.id.ico_arrow_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(view.getId());
            }
        });
        ((ImageView) findViewById(R.id.ico_arrow_down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigate(view.getId());
            }
        });
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    } // end of onCreate


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs once the screen starts; with the pattern field still empty, it just shows the plain
        // text.
        search();
    }

    /**
     * Start offsets of each match in the text, filled in order.
     */
    ArrayList<Integer> matchOffsets = new ArrayList<> ();
    /**
     * Indexes of the layout lines that contain at least one match.
     */
    ArrayList<Integer> matchLines = new ArrayList<> ();

    private void search() {
        SpannableString str;
        str = new SpannableString(text);
        int offset;
        String pattern = ((EditText) findViewById(R.id.pattern_etv)).getText().toString().trim();
        int color = UiUtils.getThemeColor(activity, R.attr.textGreenColor);
        // A pattern shorter than two characters after trimming shows the text without highlights
        // and leaves both lists and the counter unchanged.
        if (pattern.trim().length() < 2) {
            ((TextView) findViewById(R.id.main_text_tv)).setText(text);
            return;
        }
        matchOffsets.clear();
        for (int i = 0, occurrence = 0; i < text.length(); i++) {
            offset = text.toLowerCase().indexOf(pattern.toLowerCase(), i);
            if (offset >= 0) {
                matchOffsets.add(occurrence, new Integer(offset));
                str.setSpan(new ForegroundColorSpan(color), offset, offset+pattern.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The loop's i++ restarts the search one character after this match's start, so
                // overlapping matches are found: "aa" in "aaaa" gives offsets 0, 1 and 2.
                i = offset;
                occurrence++;
            } else {
                // With no further match, this ends the loop.
                i = text.length();
            }
        }
        ((TextView) findViewById(R.id.main_text_tv)).setText(str);

        // Find lines containing pattern
        Layout layout = ((TextView) findViewById(R.id.main_text_tv)).getLayout();

        String tvStr = ((TextView) findViewById(R.id.main_text_tv)).getText().toString();
        matchLines.clear();
        for (int i = 0, last=0, occurrence = 0; i < ((TextView) findViewById(R.id.main_text_tv)).getLineCount(); i++) {
            int lineEnd = layout.getLineEnd(i);
            // Each line is searched on its own, from the previous line's end to this line's end. A
            // match split across two lines is highlighted, but neither line is listed.
            offset = tvStr.substring(last, lineEnd).toLowerCase().indexOf(pattern.toLowerCase(), 0);
            if (offset >= 0) {
                matchLines.add(occurrence, i);
                occurrence++;
            }
            last = lineEnd;
        }
        currentMatch = -1;
        // The counter shows matching lines, not occurrences, so two matches on one line count as
        // 1.
        if (matchOffsets != null) {
            ((TextView) findViewById(R.id.match_cnt_tv)).setText(""+matchLines.size());
        }

        // Jumps straight to the first matching line, since currentMatch was just reset.
        navigate(R.id.ico_arrow_down);
    }

    /**
     * The first call after a search selects index 0 whatever the direction. Later calls step up or
     * down and stop at either end instead of wrapping. With three matching lines, down, down, down
     * gives 0, 1, 2, and a further down stays at 2.
     */
    private void navigate(int id) {
        if (matchLines == null) return;
        if (matchLines.size() == 0) return;
        if (currentMatch == -1) {
            currentMatch = 0;
        } else if (id == R.id.ico_arrow_up) {
            if (currentMatch > 0) {
                currentMatch--;
            }
        } else if (id == R.id.ico_arrow_down) {
            if (currentMatch < matchLines.size()-1) {
                currentMatch++;
            }
        }
        if (currentMatch == -1) return;
        // scroll to match line
        int top = ((TextView) findViewById(R.id.main_text_tv)).getLayout().getLineTop(matchLines.get(currentMatch));
        ((ScrollView) findViewById(R.id.center_layout)).scrollTo(0, top);
    }
}
