/*
 * Keeps the Activity passed at construction; showMessage takes five strings and performs no
 * action.
 */
package ph.solvefen;

import android.app.Activity;

public class ActivityBridge {
Activity activity;
public ActivityBridge(Activity activity){
    this.activity = activity;
}
    public void showMessage(String msg,String msg1, String msg2, String msg3, String msg4){
    	
    }
}
