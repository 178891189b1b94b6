/*
 * Shows an info message that types itself out one character at a time and then closes the
 * activity, with an OK button to close early. onPostResume loads the string resource and posts the
 * shared runnable to the Handler. The runnable then reposts itself every 100 ms. Both the runnable
 * and the button end in doClose, which cancels any pending post before finishing.
 */
package com.ai.inteligentplayer.UI.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ai.inteligentplayer.R;

public class AgentInfoActivity extends AppCompatActivity
{
    char[] infoc=null;
    String displayMessage="";
    TextView tvSay=null;
    Button btnOk=null;


    Handler mhandler = new Handler();
    // Types the info message one character at a time, then closes the activity
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {

            // The length of displayMessage is the index of the next character. A 3-character
            // message takes three ticks to type and a fourth tick to close, about 400 ms. The text
            // is not reset on resume, so a later resume continues from the current length.
            if(displayMessage.length()< infoc.length) {
                displayMessage += infoc[displayMessage.length()];
                tvSay.setText(displayMessage);
                mhandler.postDelayed(this, 100);
            }
            else
            {
                doClose();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.agent_layout);
        tvSay = (TextView) findViewById(R.id.tv_say);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClose();
            }
        });
        super.onCreate(savedInstanceState);
    }

    private void doClose()
    {
        mhandler.removeCallbacks(mUpdateTimeTask);
        this.finish();
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        infoc=getString(R.string.msg_info).toCharArray();
        // Removing pending posts first stops a repeated resume from running two typing chains at
        // once.
        mhandler.removeCallbacks(mUpdateTimeTask);
        mhandler.postDelayed(mUpdateTimeTask,100);
    }
}
