// Stand-in for the Marmalade SDK's loader activity, which hosts the app's native code and is not
// to be had here. It only gives MainActivity the frame layout that it adds its overlay to.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class LoaderActivity extends Activity
{
    protected FrameLayout m_FrameLayout;

    @Override protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        m_FrameLayout = new FrameLayout(this);
        setContentView(m_FrameLayout);
    }
}
