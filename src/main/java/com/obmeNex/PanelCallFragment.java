package com.obmeNex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sipCall.ehomeSip.R;

/**
 * Incoming-call card laid over a screen: the caller, and answer and decline buttons that leave
 * their requests for LinphoneMiniManager, as MainActivity's callAnswer and callsDecline do.
 */
public class PanelCallFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_call, container, false);
        ((TextView) view.findViewById(R.id.callerTxt)).setText("來電: " + LinphoneMiniActivity.address.asStringUriOnly());
        view.findViewById(R.id.callAnswerBtn).setOnClickListener(v -> {
            LinphoneMiniActivity.answer_state = "1";
            LinphoneMiniActivity.cs_state = "2";
        });
        view.findViewById(R.id.callDeclineBtn).setOnClickListener(v -> {
            LinphoneMiniActivity.answer_state = "0";
            LinphoneMiniActivity.end_state = "1";
        });
        return view;
    }
}
