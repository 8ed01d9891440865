package com.adsdk.core.config.dismiss;

import com.ad.stream.model.format.CreativeType;

/** Gives an ad view the dismiss setting of a creative type. */
public interface DismissSettingProvider {
    DismissRecord find(CreativeType creativeType);
}
