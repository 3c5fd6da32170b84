/*
 * Stand-in for android.test.AndroidTestCase, which neither android-all nor any registry here
 * holds: a JUnit 3 TestCase that the runner hands a Context.
 */
package android.test;

import android.content.Context;

import junit.framework.TestCase;

public class AndroidTestCase extends TestCase {

    protected Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
