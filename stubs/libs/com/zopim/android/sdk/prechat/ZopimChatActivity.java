// Stand-in for the Zopim chat SDK's chat screen, which can't be had here: a plain screen that shows the kept visitor info.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        if (visitor == null) {
            text.setText("Chat\n\nVisitor: unknown");
        } else {
            text.setText("Chat\n\nName: " + visitor.getName()
                    + "\nEmail: " + visitor.getEmail()
                    + "\nPhone: " + visitor.getPhoneNumber());
        }
        setContentView(text);
    }
}
