// Stand-in for the Linphone SIP/video engine (not served by any registry here): a plain stand-in
// with only the members the app calls. It keeps what it is told and reports state changes for
// the app's own actions; what comes from the network is played through Core by a test.
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enable, String tag) {
        org.linphone.mediastream.Log.i("debug mode", enable, tag);
    }

    public Address createAddress(String uri) {
        return new Address(uri);
    }

    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }
}
