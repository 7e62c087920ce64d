/*
 * Collects a suggestion and an optional contact from two text fields and sends them with
 * FeedbackManager.sendSuggestion. The send is passed mHandler, and the reply arrives in its
 * handler case, which clears the form and toasts on result 200, or toasts a failure otherwise.
 * Submitting with an empty suggestion only shows a prompt toast. The contact field is not checked.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.feedback.FeedbackManager;
import com.mellario.webapp.main.WaUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class WaSuggestionActivity extends Activity {

    Context mContext;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {

                // Feedback send response; arg1 carries the result code
                case 4114:
                    // On success both fields are cleared, so the same text is not submitted twice
                    // by accident. On failure they are kept for a retry.
                    if (200 == msg.arg1) {
                        resetSuggestion();
                        Toast.makeText(mContext, R.string.setting_suggestion_toast_ok,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.setting_suggestion_toast_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.suggestion);
        // Set before initSuggestionAction. The handler's toasts use this context.
        mContext = this;
        WaUtils.setWindowBright(getWindow());
        PushAgent.getInstance(this).onAppStart();
        initSuggestionAction();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    protected void initSuggestionAction() {
        View buttonBack = findViewById(R.id.topBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WaSuggestionActivity.this.finish();
            }
        });

        Button buttonView = (Button) findViewById(R.id.suggestionButtonReset);
        buttonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetSuggestion();
            }
        });

        buttonView = (Button) findViewById(R.id.suggestionButtonSubmit);
        buttonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAndSendSuggestion();
            }
        });
    }

    /**
     * Type2 is the contact field and Type1 the suggestion field, the same mapping
     * checkAndSendSuggestion uses.
     */
    protected void resetSuggestion() {
        TextView contactView = (TextView) findViewById(R.id.settingSuggestionType2);
        TextView suggestionView = (TextView) findViewById(R.id.settingSuggestionType1);
        contactView.setText("");
        suggestionView.setText("");
    }

    protected void checkAndSendSuggestion() {
        TextView contactView = (TextView) findViewById(R.id.settingSuggestionType2);
        TextView suggestionView = (TextView) findViewById(R.id.settingSuggestionType1);
        // Only the suggestion must be non-empty. An empty contact is sent as "".
        if (suggestionView.getText().length() <= 0) {
            Toast.makeText(this, R.string.setting_suggestion_toast_input, Toast.LENGTH_SHORT).show();
        }else
        {
            FeedbackManager.sendSuggestion(suggestionView.getText().toString(),
                    contactView.getText().toString(), mHandler);
        }
    }
}
