// Stand-in for the iOSDialog library (not served by any registry): the listener of a button.
package com.gdacciaro.iOSDialog;

public interface iOSDialogClickListener {
    void onClick(iOSDialog dialog);
}
