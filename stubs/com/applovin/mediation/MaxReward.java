// Stand-in for an AppLovin MAX reward: the stand-in grants a plain one; nothing reads its contents.
package com.applovin.mediation;

public class MaxReward {
}
