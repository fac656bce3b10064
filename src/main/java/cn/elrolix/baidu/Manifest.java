/*
 * Holds a permission name constant built by appending this package name to a fixed prefix.
 */
package cn.elrolix.baidu;

public final class Manifest {
    public static final class permission {
        public static final String baidu="getui.permission.GetuiService."+ "cn.elrolix.baidu";
    }
}
