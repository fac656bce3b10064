package cn.elrolix.baidu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
