package com.ibm.security.krb5.internal;

/** The options a cached ticket must carry to be taken for a login (forwardable, proxiable, renewable). */
public class LoginOptions extends sun.security.krb5.internal.LoginOptions {
}
