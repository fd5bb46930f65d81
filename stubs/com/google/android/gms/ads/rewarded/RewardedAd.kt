// Stand-in for Google Mobile Ads' RewardedAd (see ../AdRequest.kt): the app only declares a field of this type.
package com.google.android.gms.ads.rewarded

/**
 * No members, unlike the SDK's RewardedAd.
 */
abstract class RewardedAd
