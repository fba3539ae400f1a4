package com.obmeNex;

import java.io.File;

/**
 * Lists the folder LinphoneMiniActivity.path for the black screen's slideshow. files stays null
 * where the folder can't be read.
 */
public class FetchImg {
    public void getImg() {
        LinphoneMiniActivity.directory = new File(LinphoneMiniActivity.path);
        LinphoneMiniActivity.files = LinphoneMiniActivity.directory.listFiles();
    }
}
