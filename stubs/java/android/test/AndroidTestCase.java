// Stand-in for android.test.AndroidTestCase (not in android-all): only the Context holder its
// subclasses use. It is not a JUnit TestCase, so nothing runs these classes as tests.
package android.test;

import android.content.Context;

public class AndroidTestCase {

    protected Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
