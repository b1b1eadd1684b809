package cn.talsarel.yiqian;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
