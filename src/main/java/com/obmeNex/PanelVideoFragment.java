package com.obmeNex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sipCall.ehomeSip.R;

/**
 * The call's video, once streams run: its video view goes to the core, and hang-up leaves the end
 * request for LinphoneMiniManager.
 */
public class PanelVideoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_video, container, false);
        LinphoneMiniManager.mLinphoneCore.setNativeVideoWindowId(view.findViewById(R.id.videoView));
        view.findViewById(R.id.hangUpBtn).setOnClickListener(v -> hangUp());
        return view;
    }

    protected void hangUp() {
        LinphoneMiniActivity.answer_state = "0";
        LinphoneMiniActivity.end_state = "1";
    }
}
