/*
 * Lists the error kinds the SDK can report; each constant has its own body that overrides toString
 * with a readable message. Printing a constant, or putting it in a string template, therefore
 * yields that message instead of the constant's identifier.
 */
package com.draratix.android.sdk.core

/**
 * Only toString is overridden, so name and valueOf still use identifiers such as NO_FILL, and any
 * matching by string must use those rather than the messages.
 */
enum class DraraTixErrors {
    NO_FILL {
        override fun toString(): String {
            return "No Fill"
        }
    },
    DISPLAY_ERROR {
        override fun toString(): String {
            return "Display Error"
        }
    },
    PLACEMENT_DOES_NOT_EXIST {
        override fun toString(): String {
            return "Placement Does Not Exist"
        }
    },

    /**
     * These messages name a step that must happen before loadAd on DraraTixBannerView.
     */
    SDK_NOT_INITIALIZED {
      override fun toString(): String {
          return "DraraTix has not been initialized.  Please initialize DraraTix before calling loadAd on DraraTixBannerView"
      }
    },

    AD_SIZE_NOT_SET {
        override fun toString(): String {
            return "Please set the banner size before calling loadAd on DraraTixBannerView"
        }
    },

    PLACEMENT_NAME_NOT_SET {
        override fun toString(): String {
            return "Please set the placement name before calling loadAd on DraraTixBannerView"
        }
    },

    INVALID_BANNER_PLACEMENT_NAME {
        override fun toString(): String {
            return "Placement Name is invalid.  Please check value of placementName used to initialize the banner."
        }
    },

    AD_FAILED_TO_RENDER {
        override fun toString(): String {
            return "Ad failed to Render."
        }
    },

    /**
     * The expression body returns its string exactly as the block bodies above do.
     */
    UNKNOWN {
        override fun toString() = "An unknown error has occurred."
    }
}
