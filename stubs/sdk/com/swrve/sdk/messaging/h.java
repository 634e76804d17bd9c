/* Stand-in for the Swrve SDK's campaign class h (marketing and ads, not served; obfuscated name as called). */
package com.swrve.sdk.messaging;

public class h {
}
