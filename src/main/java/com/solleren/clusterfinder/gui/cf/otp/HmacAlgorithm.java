package com.solleren.clusterfinder.gui.cf.otp;

public enum HmacAlgorithm {

	HMAC_SHA_1;
}
