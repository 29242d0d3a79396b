/*
 * Base class for record-layer handlers: it holds the channel, cipher state, handshake digest,
 * protocol version (TLS10 until set) and record size limit, and gives a close that runs only once.
 * Most I/O methods here throw UnsupportedOperationException and wrapRecords is abstract, so a
 * subclass must supply those it uses. Two static helpers work on raw bytes. convertV2Hello
 * rebuilds an SSLv2-format client hello as a standard client hello handshake message.
 * readTwoByteLengthRecord pulls one length-prefixed record out of an array of buffers and moves no
 * buffer position unless the whole record is present.
 */
package com.ibm.jsse2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;

abstract class SSLRecordHandler implements SSLConfiguration, Closeable
{
  RecordConnection.Channel connection;
  CipherState sessionState;
  final HandshakeDigest transport;
  boolean closed;
  ProtocolVersion protocolVersion;
  int maxRecordSize;
  
  SSLRecordHandler(HandshakeDigest handshakeDigest, RecordConnection.Channel channel)
  {
    this.connection = channel;
    this.protocolVersion = ProtocolVersion.TLS10;
    transport = handshakeDigest;
    closed = false;
    // 16384 is the TLS plaintext record limit of 2^14 bytes.
    maxRecordSize = 16384;
  }
  
  void setProtocolVersion(ProtocolVersion p)
  {
    protocolVersion = p;
  }
  
  boolean hasPendingData()
  {
    // A channel with no state has nothing pending.
    return (connection.state != null) && (connection.state.hasPendingData());
  }
  
  boolean isHandshaking()
  {
    return false;
  }
  
  @Override
  public synchronized void close()
    throws IOException
  {
    // Later calls do nothing, so the channel is disposed once; sharing the lock with isClosed
    // keeps the flag consistent across threads.
    if (!closed)
    {
      closed = true;
      connection.dispose();
    }
  }
  

  synchronized boolean isClosed()
  {
    return closed;
  }
  
  void setConnection(RecordConnection.Channel channel)
  {
    // The old channel is disposed before being replaced, so callers must not keep using it.
    connection.dispose();
    connection = channel;
  }
  
  void setMaxRecordSize(int i)
  {
    maxRecordSize = i;
  }
  
  int read(ByteBuffer[] byteBuffers, int i, int i2)
    throws IOException
  {
    throw new UnsupportedOperationException("".intern());
  }
  
  int available()
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  void attachInput(InputStream inputStream)
  {
    throw new UnsupportedOperationException();
  }
  
  abstract RecordFragment[] wrapRecords(ByteBuffer[] byteBuffers, int i, int i2)
    throws IOException, BadPaddingException;
  
  void attachOutput(OutputStream outputStream)
  {
    throw new UnsupportedOperationException();
  }
  
  int decodeLength(int i)
  {
    throw new UnsupportedOperationException();
  }
  
  // Rebuilds a V2-format client hello as a handshake record with a client hello message.
  static ByteBuffer convertV2Hello(ByteBuffer byteBuffer)
  {
    int pos = byteBuffer.position();
    
    // The high bit of the first byte is the V2 header flag and is masked off, leaving a 15-bit
    // body length.
    int clientHelloLength = (byteBuffer.get() & 0x7F) << 8 | byteBuffer.get() & 0xFF;
    
    // Adding the two header bytes makes the length span the whole V2 message from pos; 11 is those
    // 2 bytes plus the type byte, 2 version bytes and three 2-byte lengths.
    clientHelloLength += 2;
    
    if (clientHelloLength < 11) {
      throw new IllegalArgumentException("Invalid V2 client hello length");
    }
    if (byteBuffer.limit() - pos < clientHelloLength) {
      throw new BufferUnderflowException();
    }
    
    // Skips the two length bytes and the message type byte.
    byteBuffer.position(pos + 3);
    

    byte majorVersion = byteBuffer.get();
    byte minorVersion = byteBuffer.get();
    
    int cipherSuiteLength = (byteBuffer.get() & 0xFF) << 8;
    cipherSuiteLength += (byteBuffer.get() & 0xFF);
    int sessionIdLength = (byteBuffer.get() & 0xFF) << 8;
    sessionIdLength += (byteBuffer.get() & 0xFF);
    int challengeLength = (byteBuffer.get() & 0xFF) << 8;
    challengeLength += (byteBuffer.get() & 0xFF);
    
    // Each V2 cipher spec is 3 bytes, session IDs are at most 32 bytes, and all three fields must
    // fit inside the message.
    if ((cipherSuiteLength % 3 != 0) || (sessionIdLength > 32) ||
        (11 + cipherSuiteLength + sessionIdLength + challengeLength > clientHelloLength)) {
      throw new IllegalArgumentException("Invalid V2 client hello");
    }
    
    // 48 is 5 record header bytes, 4 handshake header bytes, 2 version, 32 random, 1 session ID
    // length, 2 suite list length and 2 compression bytes; specs shrink from 3 to 2 bytes, so 9
    // spec bytes and no session ID give 54.
    byte[] converted = new byte[48 + sessionIdLength + cipherSuiteLength * 2 / 3];
    

    // record header; the record length is filled into [3..4] at the end
    converted[0] = ContentType.HANDSHAKE.id;
    converted[1] = majorVersion;
    converted[2] = minorVersion;
    
    // handshake type 1; the body length is filled into [6..8] at the end
    converted[5] = 1;
    
    converted[9] = majorVersion;
    converted[10] = minorVersion;
    
    int idx = 11;

    // the challenge becomes the 32-byte random: zero-padded in front, or its last 32 bytes
    int idx2 = pos + 11 + cipherSuiteLength + sessionIdLength;
    // A 16-byte challenge gives 16 zeros then the 16 challenge bytes; a 40-byte challenge keeps
    // only its bytes 8 to 39.
    if (challengeLength < 32) {
      try {
        for (int i = 0; i < 32 - challengeLength; i++) {
          converted[(idx++)] = 0;
        }
      } catch (UnsupportedOperationException e) {
        throw e;
      }
      byteBuffer.position(idx2);
      byteBuffer.get(converted, idx, challengeLength);
      idx += challengeLength;
    }
    else {
      byteBuffer.position(idx2 + challengeLength - 32);
      byteBuffer.get(converted, idx, 32);
      idx += 32;
    }
    

    // The V2 fields run spec list, session ID, challenge, so stepping back from the challenge
    // start finds the session ID, then the spec list.
    idx2 -= sessionIdLength;
    converted[(idx++)] = ((byte)(sessionIdLength & 0xFF));
    byteBuffer.position(idx2);
    byteBuffer.get(converted, idx, sessionIdLength);
    idx += sessionIdLength;
    
    byteBuffer.position(idx2 - cipherSuiteLength);
    // Suites are written two bytes ahead, leaving room for the list length, which is known only
    // after filtering.
    int suiteIdx = idx + 2;
    

    // only 3-byte specs starting with zero are kept, as 2-byte cipher suites
    for (int i = 0; i < cipherSuiteLength; i += 3) {
      try
      {
        if (byteBuffer.get() != 0) {
          byteBuffer.get();
          byteBuffer.get();

        }
        else
        {

          converted[(suiteIdx++)] = byteBuffer.get();
          converted[(suiteIdx++)] = byteBuffer.get();
        }
      } catch (UnsupportedOperationException e) { throw e;
      }
    }
    
    // Example: three specs, one with a nonzero first byte, leave 4 bytes, written as length
    // 0x0004.
    int cipherSuiteBytes = suiteIdx - (idx + 2);
    converted[(idx++)] = ((byte)(cipherSuiteBytes >>> 8 & 0xFF));
    converted[(idx++)] = ((byte)(cipherSuiteBytes & 0xFF));
    

    idx += cipherSuiteBytes;
    

    // one compression method: null
    converted[(idx++)] = 1;
    converted[(idx++)] = 0;
    

    // The record length excludes the 5 record header bytes and the handshake length excludes all 9
    // header bytes; 4 suite bytes and no session ID end at idx 52, giving 47 and 43.
    int recordSize = idx - 5;
    converted[3] = ((byte)(recordSize >>> 8 & 0xFF));
    converted[4] = ((byte)(recordSize & 0xFF));
    

    int handshakeSize = idx - 9;
    converted[6] = ((byte)(handshakeSize >>> 16 & 0xFF));
    converted[7] = ((byte)(handshakeSize >>> 8 & 0xFF));
    converted[8] = ((byte)(handshakeSize & 0xFF));
    
    // Leaves the buffer just past the whole V2 message, including any bytes after the challenge.
    byteBuffer.position(pos + clientHelloLength);
    // The view starts at offset 5, so it holds the handshake message without the record header.
    return ByteBuffer.wrap(converted, 5, idx - 5);
  }
  

  // The last two header bytes hold the body length; header and body are copied into one buffer.
  static ByteBuffer readTwoByteLengthRecord(ByteBuffer[] bufArray, int offset, int len, int minToRead)
  {
    int bytesRead = 0;
    int betweenBufBytesRead = 0;
    int recordLength = -1;
    
    // This pass uses absolute gets and moves no position; it walks the buffers until minToRead
    // header bytes are seen, and the last two form a big-endian body length.
    for (int i = offset; (i < offset + len) && 
      (betweenBufBytesRead < minToRead); i++)
    {
      ByteBuffer curBuf = bufArray[i];
      int bufferSize = curBuf.remaining();
      int base = curBuf.position();
      for (int j = 0; (j < bufferSize) && (betweenBufBytesRead < minToRead); j++)
      {
        byte nextChar = curBuf.get(base + j);
        
        if (betweenBufBytesRead == minToRead - 2) {
          recordLength = (nextChar & 0xFF) << 8;
        }
        else if (betweenBufBytesRead == minToRead - 1) {
          recordLength |= nextChar & 0xFF;
          

          // The flag marks the length as complete; the break and the outer loop condition then end
          // both loops.
          bytesRead = 1;
          betweenBufBytesRead++;
          break;
        }
        betweenBufBytesRead++;
      }
    }
    
    // An incomplete header throws before any buffer position has changed.
    if (bytesRead == 0) {
      throw new BufferUnderflowException();
    }
    
    // Example: minToRead 5 with length bytes 0x01 0x00 gives 256 + 5 = 261 bytes to copy.
    int recordLengthWithHeaderLength = minToRead + recordLength;
    

    int availableBytes = 0;
    // This pass also only sums remaining counts, so an incomplete record still leaves every buffer
    // untouched.
    for (int i = offset; i < offset + len; i++) {
      availableBytes += bufArray[i].remaining();
      if (availableBytes >= recordLengthWithHeaderLength) {
        break;
      }
    }
    
    if (availableBytes < recordLengthWithHeaderLength) {
      throw new BufferUnderflowException();
    }
    
    byte[] recordBytes = new byte[recordLengthWithHeaderLength];
    int recordBytesIdx = 0;
    
    int recordBytesUnread = recordLengthWithHeaderLength;
    // Only now do positions advance: buffers are drained in order until the record is copied, and
    // the bytes after it stay for the next call.
    for (int i = offset; 
        i < offset + len; i++) {
      if (bufArray[i].hasRemaining())
      {
        int canRead = Math.min(recordBytesUnread, bufArray[i].remaining());
        
        bufArray[i].get(recordBytes, recordBytesIdx, canRead);
        
        recordBytesIdx += canRead;
        recordBytesUnread -= canRead;
        
        if (recordBytesUnread <= 0) {
          break;
        }
      }
    }
    
    return ByteBuffer.wrap(recordBytes);
  }
}
