package com.ibm.jsse2;

// Marks the record classes of this package (input and output records).
interface Record {
}
