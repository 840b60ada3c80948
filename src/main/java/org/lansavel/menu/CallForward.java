/*
 * Shows whether each of three call-forward types is on or off, and opens a detail screen for each
 * one. Each label reads the inherited onOffItems at index 0 when that forward is active and 1 when
 * it is not. onActivityResult uses the returning screen's request code to refresh only the
 * matching label from ParserPBXSettings.
 */
package org.lansavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.lansavel.broadsoft.ParserPBXSettings;
import org.ixmera.gen_i.R;

public class CallForward extends UIBase {

    private TextView callForwardAlwaysStateTextView;
    private TextView callForwardNoAnswerStateTextView;
    private TextView callForwardBusyStateTextView;
    private ParserPBXSettings resParser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resParser = ParserPBXSettings.getInstance();
        setContentView(R.layout.call_forward);
        // The third argument repeats the row's view id, which is the same set of constants that
        // onActivityResult switches on.
        setOnClick(R.id.CallForwardAlways, CallForwardAlways.class, R.id.CallForwardAlways);
        setOnClick(R.id.CallForwardNoAnswer, CallForwardNoAnswer.class, R.id.CallForwardNoAnswer);
        setOnClick(R.id.CallForwardBusy, CallForwardBusy.class, R.id.CallForwardBusy);
        callForwardAlwaysStateTextView = (TextView)findViewById(R.id.CallForwardAlwaysStateTextView);
        // An active forward shows onOffItems[0], an inactive one onOffItems[1].
        callForwardAlwaysStateTextView.setText(onOffItems[resParser.isMCfaActive() ? 0 : 1]);
        callForwardNoAnswerStateTextView = (TextView)findViewById(R.id.CallForwardNoAnswerStateTextView);
        callForwardNoAnswerStateTextView.setText(onOffItems[resParser.isCFNoAnswerActive() ? 0 : 1]);
        callForwardBusyStateTextView = (TextView)findViewById(R.id.CallForwardBusyStateTextView);
        callForwardBusyStateTextView.setText(onOffItems[resParser.isCFBusyActive() ? 0 : 1]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes whatever the resultCode, since the detail screen may have changed the parser
        // state; unknown request codes are ignored.
        switch(requestCode){
            case R.id.CallForwardAlways:
                callForwardAlwaysStateTextView.setText(onOffItems[resParser.isMCfaActive() ? 0 : 1]);
                break;
            case R.id.CallForwardNoAnswer:
                callForwardNoAnswerStateTextView.setText(onOffItems[resParser.isCFNoAnswerActive() ? 0 : 1]);
                break;
            case R.id.CallForwardBusy:
                callForwardBusyStateTextView.setText(onOffItems[resParser.isCFBusyActive() ? 0 : 1]);
                break;
        }
    }
}
