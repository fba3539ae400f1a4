package com.obmeNex;

/**
 * The intercom screen's video overlay: the call's video, and hang-up through MainActivity.callEnd.
 */
public class VideoCallFragment extends PanelVideoFragment {
    @Override
    protected void hangUp() {
        ((MainActivity) getActivity()).callEnd();
    }
}
