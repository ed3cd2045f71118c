package com.norrelio.adapi;

public final class R {
    public R() {
    }
}
