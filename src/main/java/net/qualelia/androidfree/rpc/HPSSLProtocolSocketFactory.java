/*
 * Supplies TLS sockets to commons-httpclient, all built from the JVM's default SSLSocketFactory.
 * The simple overloads pass straight through to that factory. The overload that takes
 * HttpConnectionParams first connects an ordinary socket within the configured timeout and then
 * layers TLS over it. In that overload a socket timeout becomes httpclient's
 * ConnectTimeoutException. equals and hashCode make all instances equal.
 */
package net.qualelia.androidfree.rpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https sockets for commons-httpclient from the platform's default SSLSocketFactory, so the
 * server certificate is checked against the system trust store.
 */
public class HPSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

  private SSLSocketFactory getSocketFactory() {
    // The factory is looked up on every call rather than kept in a field.
    return (SSLSocketFactory) SSLSocketFactory.getDefault();
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
      throws IOException, UnknownHostException {
    return getSocketFactory().createSocket(host, port, localAddress, localPort);
  }

  /**
   * Connects within the connection timeout of params (0 waits without limit).
   */
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
      HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
    int timeout = params.getConnectionTimeout();
    Socket plain = new Socket();
    // Binding first lets the caller choose the local address and port; a null address with port 0
    // lets the system pick both.
    plain.bind(new InetSocketAddress(localAddress, localPort));
    try {
      plain.connect(new InetSocketAddress(host, port), timeout);
    } catch (SocketTimeoutException e) {
      // The plain socket is closed before rethrowing, so a timeout leaves no open socket. Other
      // connect failures propagate unchanged.
      plain.close();
      throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out after " + timeout + " ms");
    }
    // TLS over the connected socket; the host name is passed on for the handshake.
    return getSocketFactory().createSocket(plain, host, port, true);
  }

  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return getSocketFactory().createSocket(host, port);
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException, UnknownHostException {
    return getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  /**
   * httpclient compares Protocols, and with them their socket factories, when it matches pooled
   * connections to hosts; all instances of this class are interchangeable.
   */
  public boolean equals(Object obj) {
    // Uses getClass rather than instanceof, so a subclass instance never equals this class.
    return obj != null && obj.getClass().equals(HPSSLProtocolSocketFactory.class);
  }

  public int hashCode() {
    // A constant hash keeps hashCode consistent with equals, because all equal instances must hash
    // alike.
    return HPSSLProtocolSocketFactory.class.hashCode();
  }
}
