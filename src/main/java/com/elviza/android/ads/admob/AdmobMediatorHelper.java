/*
 * Static utility, never instantiated, that maps an integer mediator type to another integer code
 * through a switch.
 */
package com.elviza.android.ads.admob;

class AdmobMediatorHelper
{
    private AdmobMediatorHelper()
    {
    }

    // Maps 1 -> 1, 2 -> 2, 3 -> 0 and anything else -> 3
    public static int convertMediatorType(int mediatorType)
    {
        int admobValue = 3;
        switch (mediatorType)
        {
            case 1:
                admobValue = 1;
                break;
            case 2:
                admobValue = 2;
                break;
            // Case 3 falls through into default, which only breaks, so 3 still yields 0.
            case 3:
                admobValue = 0;
            default:
                break;
        }
        return admobValue;
    }
}
