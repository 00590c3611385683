/*
 * Shows one information item whose title and HTML body are read from SharedObjects.getInfoHTML(),
 * so that value must be set before this activity starts. The title goes into a custom toolbar
 * view, and the body is rendered in a full-size WebView added to the layout in code, with a
 * transparent background so the layout's own background shows through. onDestroy sets the shared
 * item back to null once the screen is closed, and the title and content are saved with the
 * screen's state. The other lifecycle methods only log.
 */
package pt.beware.buscore;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class InformationItemActivity extends BasicActivity {

    /**
     * Holds the raw HTML handed to the WebView in onCreate.
     */
    String content = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information_item);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default action bar title so only the custom toolbar_title view shows text.
        getSupportActionBar().setTitle(null);

        final InformationItemActivity activity = this;

        ImageView backIcon = (ImageView)findViewById(R.id.toolbar_back);

        backIcon.setOnClickListener(view -> activity.finish());

        // A screen made again (a rotation, or a new process where the shared item is gone) reads
        // the title and content it saved.
        TextView toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(savedInstanceState != null ? savedInstanceState.getCharSequence("title") : SharedObjects.getInstance().getInfoHTML().getTitle());

        content = savedInstanceState != null ? savedInstanceState.getString("content") : SharedObjects.getInstance().getInfoHTML().getContent();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout);
        WebView webView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        linearLayout.addView(webView);
        webView.setBackgroundColor(Color.TRANSPARENT); //make webview transparent
        // The string is rendered directly as UTF-8 HTML, with no base URL; unlike loadData, this
        // does not read it as URL-encoded, so a '%' or '#' in the text stays as it is.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Utils.print("Destroying!");
        // Clears the shared item once the screen is closed, so the next launch needs a fresh item
        // set in SharedObjects. A screen made again reads its saved state instead.
        if (isFinishing()) SharedObjects.getInstance().setInfoHTML(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence("title", ((TextView) findViewById(R.id.toolbar_title)).getText());
        outState.putString("content", content);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart(){
        super.onStart();
        Utils.print("Starting!");
    }

    @Override
    public void onStop(){
        super.onStop();
        Utils.print("Stopping!");
    }

    @Override
    public void onResume(){
        super.onResume();
        Utils.print("Resuming!");
    }

    @Override
    public void onPause(){
        super.onPause();
        Utils.print("Pausing!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar home item closes the screen, like the custom back icon.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
