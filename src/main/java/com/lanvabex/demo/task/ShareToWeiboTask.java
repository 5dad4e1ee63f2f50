/*
 * AsyncTask whose background step does nothing and always returns null; ProgressBar is its
 * progress type.
 */
package com.lanvabex.demo.task;

import android.os.AsyncTask;
import android.widget.ProgressBar;

public class ShareToWeiboTask extends AsyncTask<Object,ProgressBar,Object>{


    @Override
    protected Object doInBackground(Object... objects) {
        return null;
    }
}
