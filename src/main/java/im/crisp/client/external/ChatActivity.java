/*
 * Hosts the chat layout in an AppCompat activity themed from the website's settings; onCreate sets
 * the theme, inflates the layout, then applySettings colours the status bar.
 */
package im.crisp.client.external;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.R;
import im.crisp.client.internal.display.ThemeUtils;

/**
 * The chat screen an app opens once the website is configured. It hosts ContentFragment, which
 * recreates it when the website's theme colour changes and calls applySettings otherwise.
 */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView so the inflated views pick up this
        // theme.
        setTheme(ThemeUtils.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crisp_sdk_activity_chat);
        applySettings();
    }

    /**
     * Paints the status bar with the website's theme colour.
     */
    public void applySettings() {
        getWindow().setStatusBarColor(ThemeUtils.ThemeColor.getThemeColor().getRegular(this));
    }
}
