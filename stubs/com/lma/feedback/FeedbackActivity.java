package com.lma.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellalin.autorecordphonecalls.R;

/**
 * Replacement for the outside feedback screen: a message field and a send button that hands the
 * message to an e-mail app.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.send_feedback);
        EditText message = new EditText(this);
        message.setHint(R.string.feedback_hint);
        Button send = new Button(this);
        send.setText(R.string.send);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(message);
        layout.addView(send);
        setContentView(layout);

        send.setOnClickListener(view -> {
            String text = message.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                message.setError(getString(R.string.msg_feedback_empty));
                return;
            }
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, text));
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.msg_no_mail_app, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
