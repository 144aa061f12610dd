package com.MB.pic4;

public final class ShopActivity$$ExternalSyntheticBackport0 {}
