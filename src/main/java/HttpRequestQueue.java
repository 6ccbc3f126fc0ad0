/*
 * Posts URL-encoded bodies to a server from one background thread, started in the constructor,
 * through a queue of at most three requests. enqueue stamps each body with an increasing tid and
 * wakes the thread. run takes the head, sends it, retries until the server status is 2, removes
 * it, and passes the response to Protocol.handleMessage or Protocol.handleStatus. statusByte and
 * responseBytes are written by sendRequest and read by run on that same thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestQueue
  implements Runnable
{
  private volatile boolean stopped = false;
  /**
   * Three-slot FIFO with the head at index 0; pendingCount is the number of filled slots.
   */
  private String[] pendingBodies = new String[3];
  private int[] pendingCodes = new int[3];
  private int pendingCount = 0;
  private byte statusByte;
  private byte[] responseBytes;
  /**
   * Incremented before each use, so the first request carries tid=2.
   */
  private int requestCounter = 1;

  private static String serverUrl = "http://server.example/mobile/MobRequestServlet";

  public HttpRequestQueue()
  {
    Thread thread = new Thread(this);
    thread.start();
  }

  public final synchronized void enqueue(String body, int code)
    throws IOException
  {
    // A request that arrives while all three slots are full is dropped without error.
    if (this.pendingCount < 3)
    {
      this.requestCounter += 1;
      // Nothing is put between the body and "tid=", so a body of "a=1&" becomes "a=1&tid=2".
      String text = new StringBuffer().append(body).append("tid=").append(this.requestCounter).toString();
      this.pendingBodies[this.pendingCount] = text;
      this.pendingCodes[this.pendingCount] = code;
      this.pendingCount += 1;
      notify();
    }
  }

  public final boolean hasPending()
  {
    return this.pendingCount > 0;
  }

  public final void run()
  {
    do
    {
      String text;
      int code;
      synchronized (this)
      {
        while (!hasPending())
        {
          try
          {
            wait();
          }
          catch (InterruptedException ignored)
          {
          }
          if (this.stopped) {
            return;
          }
        }
        // The head is read but left in place until the send finishes, so the slot still counts
        // toward the limit of three during the network call.
        text = this.pendingBodies[0];
        code = this.pendingCodes[0];
      }
      if (text != null)
      {
        sendRequest(text, code);
        // Retry up to three more times until the server reports status 2.
        int attempts = 1;
        // One first send plus up to three retries makes at most four attempts.
        while ((this.statusByte != 2) && (attempts <= 3))
        {
          sendRequest(text, code);
          attempts++;
        }
        removeHead();
        // A response whose third byte is not '<' goes to handleMessage. An empty, short or
        // '<'-starting response goes to handleStatus.
        if ((this.responseBytes != null) && (this.responseBytes.length >= 3) && (this.responseBytes[2] != '<'))
          Protocol.handleMessage(this.responseBytes, code);
        else
          Protocol.handleStatus(this.responseBytes, code);
      }
    } while (!this.stopped);
  }

  private synchronized void removeHead()
  {
    // Shifts every entry one slot toward the head and clears the last slot.
    for (int i = 1; i < this.pendingBodies.length; i++)
    {
      this.pendingBodies[(i - 1)] = this.pendingBodies[i];
      this.pendingCodes[(i - 1)] = this.pendingCodes[i];
    }
    this.pendingBodies[2] = null;
    this.pendingCodes[2] = -1;
    this.pendingCount -= 1;
  }

  private void sendRequest(String body, int code)
  {
    HttpConnection connection = null;
    DataInputStream in = null;
    OutputStream out = null;

    byte responseChar = 0;
    boolean needProxy = false;
    // Reset so a failed attempt never reports status 2, which makes run retry.
    this.statusByte = 0;
    try
    {
      connection = (HttpConnection)Connector.open(serverUrl);
      connection.setRequestMethod("POST");
      // Content-Length counts chars, and each char is written as its low byte, so the two agree at
      // one byte per char.
      connection.setRequestProperty("Content-Length", Integer.toString(body.length()));

      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      out = connection.openOutputStream();
      int length = body.length();
      for (int i = 0; i < length; i++) {
        out.write(body.charAt(i));
      }
      in = connection.openDataInputStream();
      ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
      byte[] buffer = new byte[512];
      int pos = 0;
      while ((pos = in.read(buffer)) > 0) {
        stream.write(buffer, 0, pos);
      }
      stream.close();
      this.responseBytes = stream.toByteArray();
      if ((this.responseBytes != null) && (this.responseBytes.length >= 3))
      {
        // The status is the byte sum of the first two response bytes; for example, bytes 1 and 1
        // give 2, the value run treats as success.
        this.statusByte = (byte)(this.responseBytes[0] + this.responseBytes[1]);

        responseChar = this.responseBytes[2];
        if (responseChar != '<')
        {
          // The server can redirect all later requests through this header, because serverUrl is
          // static.
          String newUrl = connection.getHeaderField("X-RewrittenURL");
          if (newUrl != null)
            serverUrl = newUrl;
        }
        else {
          needProxy = true;
        }
      }
      else {
        needProxy = true;
      }
    }
    catch (IOException e)
    {
      needProxy = true;
    }
    finally
    {
      try
      {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
        if (connection != null)
          connection.close();
      }
      catch (IOException ignored)
      {
      }
      Runtime.getRuntime().gc();
    }
    // After a failure with no '<' reply, the response becomes an empty array so run routes it to
    // handleStatus. A '<' reply is kept as read.
    if ((needProxy) && (responseChar != '<'))
      this.responseBytes = new byte[0];
  }
}
