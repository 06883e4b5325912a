// Stand-in for Unity Ads' load options: the stand-in's loads take none.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
}
