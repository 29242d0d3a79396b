package com.ibm.security.krb5;

/** The steps of a KrbAsReqBuilder: made, request sent and answered, destroyed. */
enum RequestState {
    INIT, REQ_OK, DESTROYED
}
