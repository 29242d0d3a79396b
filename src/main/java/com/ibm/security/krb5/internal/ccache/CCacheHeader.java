package com.ibm.security.krb5.internal.ccache;

import java.util.ArrayList;
import java.util.List;

/** The header of a version 0x0504 credentials cache: its tagged fields (e.g. tag 1, the KDC time offset). */
public class CCacheHeader {

    final List<Integer> tags = new ArrayList<>();
    final List<byte[]> values = new ArrayList<>();
}
