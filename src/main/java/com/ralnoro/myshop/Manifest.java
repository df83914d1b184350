/*
 * Groups four custom permission name strings inside a nested permission class. Each string starts
 * with the app package name followed by the permission label.
 */
package com.ralnoro.myshop;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.ralnoro.myshop.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.ralnoro.myshop.permission.PROCESS_PUSH_MSG";

    public static final String PUSH_PROVIDER = "com.ralnoro.myshop.permission.PUSH_PROVIDER";

    public static final String PUSH_WRITE_PROVIDER = "com.ralnoro.myshop.permission.PUSH_WRITE_PROVIDER";
  }
}
