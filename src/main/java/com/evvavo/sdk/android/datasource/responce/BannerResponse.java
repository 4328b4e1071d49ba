package com.evvavo.sdk.android.datasource.responce;

import com.evvavo.sdk.android.datasource.dataobjects.Banner;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

/**
 * An OK reply to getBanner holds either banner or externalBannerInfo. The token goes back with
 * the reports about this ad.
 */
public class BannerResponse extends BaseResponse {
    public String token;
    public Banner banner;
    public ExternalBannerInfo[] externalBannerInfo;
}
